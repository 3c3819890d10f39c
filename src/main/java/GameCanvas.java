/*
 * Runs the game shell as a numbered state machine on a full-screen canvas. The screens are splash,
 * music prompt, main menu, settings, two scrolling text pages, save-slot list, staged loading,
 * in-game play handed to GameCanvas2, the shop, and purchase prompts. keyPressed stores a logical
 * key in the static action field on the event thread. Each frame of about 60 ms, run consumes that
 * key for the current state, advances the state's tick-driven work, then calls repaint so paint
 * draws the same state. setState is where tick, prevState and the pending key are reset, and where
 * per-state images, wrapped text and music are loaded or dropped. The record stores "pa" and "al"
 * hold the unlock flag and the save-slot play times.
 */
import com.nokia.mid.ui.FullCanvas;

import feeapi.Main;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * run loops until running is cleared, so it needs a thread of its own, separate from the event
 * thread that delivers paint and key calls; the two share the static state, tick and action
 * fields.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
   /**
    * Cleared only by the Exit menu entry; run then finishes its current frame, leaves the loop and
    * ends the application.
    */
   private static boolean running = true;
   /**
    * Logical key waiting to be handled, -1 when none: 0 up, 1 down, 2 left, 3 right, 4 left soft
    * key, 5 right soft key, 7 select, 6 and 8 to 13 the other keypad keys. Written by keyPressed
    * and keyReleased, read and reset by run.
    */
   public static int action;
   /**
    * Created lazily at tick 5 of a loading state (1, 4 or 12), so it is null until the first load
    * finishes and state 2 must always be entered through one of those states.
    */
   private GameCanvas2 game;
   private long frameStart;
   private Image splashImage;
   private Image loadingImage;
   private Image pressKeyImage;
   private Image menuSheet;
   private Image uiSheet;
   private Image progressBar;
   /**
    * Timer for the splash and the first loading image: set in the constructor, read after 3000 ms
    * by state 0, then reset so that state 5's paint shows loadingImage for another 3 s.
    */
   private long startTime;
   /**
    * Shared cursor whose meaning depends on the state: main-menu entry 0-5, save slot in states 12
    * and 13, shop item 0-6 in states 17 to 28, and the first visible line in text pages 9 and 10.
    */
   private int selectedIndex;
   /**
    * Four ints per save slot (level, hours, minutes, seconds), so the eight entries hold slots 0
    * and 1; slot s starts at index s << 2.
    */
   private static int[] playTimes = new int[8];
   /**
    * Number of filled save slots found by loadPlayTimes; the slot list and the menu's default
    * cursor depend on it.
    */
   public static int saveCount;
   /**
    * Persisted as bit 0 of the first byte of record 1 in store "pa"; set after a successful unlock
    * purchase.
    */
   public static boolean unlocked;
   private static byte stateZero = 0;
   private static byte stateOne = 1;
   /**
    * Laid out in pairs: shop item i has its name at index 2i, drawn in the shop grid, and its
    * description at 2i+1, shown on the confirm screen. The seven pairs match the seven grid cells
    * and purchase cases 0-6.
    */
   private static String[] shopTexts = new String[]{"Thiên Chúa của Sword chiến", "$ Attack 80 cuộc sống 100 $ $ mua giá hai nhân dân tệ để mua?", "God of War giáp", "70 $ Quốc phòng, Linh 50 $ phí Buy $ 2 nhân dân tệ để mua?", "Bốn lần tiền", "$ 打怪 4 lần số tiền là $ trong số tiền để mua nó chi phí $ 2 nhân dân tệ để mua?", "Đôi kinh nghiệm", "$ 打怪 kinh nghiệm gấp đôi phí 2 nhân dân tệ $ $ để mua để mua?", "Lightning phẫu thuật", "$ 99 $ mua hoạt động sét ma thuật nhân dân tệ phí 2 $ để mua?", "Down", "Load $ tỷ giá tăng 2 nhân dân tệ để mua 99 $ $ để mua?", "Điểm kỹ năng", "$ 10 $ mua điểm kỹ năng, phí $ 2 nhân dân tệ để mua?"};
   private int tipIndex;
   /**
    * One tip is wrapped onto each loading screen; setState cycles through them using tipIndex.
    */
   private String[] tips = new String[]{"& Menu \"đồ chơi\" để xem bản đồ lớn hơn", "& Trong menu \"prop cửa hàng\" để có được các thiết bị hàng đầu và đặc biệt props", "&Giữ fím\"5\" quan trọg không thể rời một cuộc tấn công liên tục, tự động tấn công", "Và các phím tắt được chia thành hai nhóm, nhấn \"0\" chìa khóa để chuyển đổi", "& Ba lô nặng có thể ảnh hưởng đến di động, \"lông\" có thể cải thiện sức chịu đựng", "&Nâg cấp thôg qua các điểm phân phối để phát huy vai trò của năg lực (đừng quên)", "& Vai trò của các thuộc tính điểm bổ sung \"có thể giúp\" trong xem", "& \"Đôi kinh nghiệm\" có thể giúp nâng cấp vai trò của nhanh", "Tắt âm nhạc làm cho trò chơi thêm chất lỏng", "& \"Task List\" để xem chi tiết của công việc hiện tại", "&Game mà các câu hỏi và đề nghị có thể được trình đơn, \"các cầu thủ phản hồi\""};
   /**
    * Font.getFont(0, 0, 8) is the system face, plain style, small size; the 16 below is the large
    * size, and style 5 on titleFont combines bold and underlined.
    */
   public static Font smallFont = Font.getFont(0, 0, 8);
   public static Font largeFont = Font.getFont(0, 0, 16);
   private static Font titleFont = Font.getFont(0, 5, 8);
   public static int fontHeight = smallFont.getHeight();
   /**
    * Width of one wide glyph, used as the indent unit (two glyphs for lines marked '&') and to
    * size the text pages and the save popup.
    */
   public static int hanCharWidth = smallFont.charWidth('我');
   /**
    * Index 0 is wrapped for state 9 and index 1 for state 10; '$' starts a line and '&' starts an
    * indented line, as handled by wrapText.
    */
   private String[] helpTexts = new String[]{"& \u0110\u00e2y l\u00e0 m\u1ed9t 45-\u0111\u1ed9 xi\u00ean h\u00e0nh \u0111\u1ed9ng nh\u1eadp vai tr\u00f2 ch\u01a1i, nh\u00e0 vua \u0111\u00e3 b\u1ecb gi\u1ebft, x\u1ea5u h\u1ed5 gia \u0111\u00ecnh, c\u00e1c nh\u00e2n v\u1eadt ch\u00ednh b\u1ecb b\u1eaft t\u1ea1i Darwin t\u00f9, trong Carlos tr\u1ed1n tho\u00e1t v\u1edbi s\u1ef1 gi\u00fap \u0111\u1ee1 c\u1ee7a c\u00e1c ki\u00ean quy\u1ebft tuy\u00ean b\u1ed1 s\u1ebd t\u00ecm th\u1ea5y nh\u1eefng k\u1ebb gi\u1ebft ng\u01b0\u1eddi, ng\u01b0\u1eddi cha-eluting b\u1ea5t b\u00ecnh, nh\u1eefng ng\u01b0\u1eddi \u0111ang th\u1ef1c s\u1ef1 sau n\u00e0y, \u0111\u1eb1ng sau t\u1ea5t c\u1ea3 nh\u1eefng \u0111i\u1ec1u n\u00e0y l\u00e0 ch\u00ednh x\u00e1c nh\u1eefng g\u00ec h\u1ecd gi\u1ea5u m\u1ed9t \u00e2m m\u01b0u? & $ $ Plus \u0111i\u1ec3m vai tr\u00f2 c\u1ee7a c\u00e1c thu\u1ed9c t\u00ednh v\u1eadt l\u00fd$ L\u1ef1c l\u01b0\u1ee3ng \u1ea3nh h\u01b0\u1edfng \u0111\u1ebfn cu\u1ed9c s\u1ed1ng: t\u00e1c \u0111\u1ed9ng c\u1ee7a $ t\u1ea5n c\u00f4ng nhanh nh\u1eb9n: t\u00e1c \u0111\u1ed9ng c\u1ee7a Qu\u1ed1c ph\u00f2ng $ b\u1ec1n h\u01b0\u1edbng th\u1ea7n $ t\u00ecnh b\u00e1o:: \u1ea3nh h\u01b0\u1edfng c\u1ee7a ki\u1ebfn th\u1ee9c \u0111\u1ec3 \u0111\u00e1p \u1ee9ng $ y\u00eau c\u1ea7u ki\u1ebfn th\u1ee9c \u0111\u1ec3 s\u1eed d\u1ee5ng ph\u00e9p thu\u1eadt, s\u1eed d\u1ee5ng ma thu\u1eadt \u0111\u1ec3 ti\u00eau th\u1ee5 c\u00e1c ho\u1ea1t \u0111\u1ed9ng c\u01a1 b\u1ea3n c\u1ee7a tinh th\u1ea7n & $ $ m\u1ec1m tr\u00e1i ch\u00ednh: H\u1ec7 th\u1ed1ng Menu, OK $ quy\u1ec1n m\u1ec1m tr\u1ecdng \u0111i\u1ec3m: k\u00fd t\u1ef1 \u0111\u01a1n, tr\u1ea3 l\u1ea1i $ ph\u00edm s\u1ed1 1-4,6-9 v\u00e0 c\u00e1c ph\u00edm m\u0169i t\u00ean: di chuy\u1ec3n con tr\u1ecf con s\u1ed1 $ v\u00e0 x\u00e1c \u0111\u1ecbnh c\u00e1c ph\u00edm s\u1ed1 ph\u00edm 5: tr\u1eadn chi\u1ebfn, nh\u1eadn, \u0111\u1ed1i tho\u1ea1i, $ * ph\u00edm: $ # ph\u00edm t\u1eaft: $ 0 ph\u00edm t\u1eaft: chuy\u1ec3n \u0111\u1ed5i ph\u00edm t\u1eaft \u0111\u1eb7t & $ Nh\u00e0 ph\u00e1t tri\u1ec3n: Example Games Studio", "$ Tr\u00f2 ch\u01a1i: th\u00e0nh ph\u1ed1 ng\u1ea7m$ Phi\u00ean b\u1ea3n\uff1a2.0$ Tr\u00f2 ch\u01a1i th\u1ef1c hi\u1ec7n b\u1edfi\uff1a$ Jane Doe$ janedoe$ S\u1ed1 \u0111i\u1ec7n tho\u1ea1i:$ 000 000 0000$ ho\u1eb7c: 00000 000 000$ Email:$ janedoe@mail.example$ Ch\u00fac c\u00e1c b\u1ea1n c\u00f3 kho\u1ea3ng th\u1eddi gian tho\u1ea3i m\u00e1i, vui v\u1ebb...!!"};
   /**
    * Set by setState for states 9 and 10: rows that fit on the page, and the left x and top y of
    * the text block.
    */
   private int visibleRows;
   private int textX;
   private int textY;
   /**
    * Current wrapped text, reused by the loading screens, text pages, shop messages and the story
    * scroll; each state that paints it sets it in setState or before switching.
    */
   private String[] lines;
   /**
    * Steps from -4 to 4 and wraps, advanced once per paint; the menu arrows move by its absolute
    * value and the press-key prompt blinks on its sign.
    */
   private int wobble;
   /**
    * Soft-key icons, loaded at tick 22 of state 5; drawNavButtons takes the left and right
    * 14-pixel cells from it.
    */
   private static Image cmdImage = null;
   /**
    * Current screen number, switched through setState except for a few direct assignments that
    * skip its resets.
    */
   public static int state = 0;
   /**
    * State before the last setState call; text pages 9 and 10 use it to tell whether they were
    * opened from gameplay (2) or the menu.
    */
   private static int prevState;
   /**
    * Frames since the last setState; loading, message and scroll states schedule their work by
    * this count.
    */
   public static int tick;
   private static Player midiPlayer;
   /**
    * Resource that loadMusic opens; set back to "/0.mid" when entering the menu or the press-key
    * screen.
    */
   public static String musicPath = "/0.mid";
   public static boolean musicEnabled = true;
   /**
    * Which purchase (15 unlock, 18 shop item, 24 revive) led into the waiting state 28, so that
    * states 28 and 16 can route the result.
    */
   private static int pendingState = 0;
   private static int payResult = 0;
   private static String enteredCode = "";
   private static String verifyToken = "";

   public GameCanvas() {
      // The loading image is shown by state 5 after the splash, so it is loaded here, before the
      // first frame.
      this.loadingImage = SpriteSheet.loadImage(83);

      try {
         this.splashImage = Image.createImage("/splogo.png");
      } catch (Exception e) {
         ;
      }

      try {
         RecordStore r;
         // Opened with create set to true, so a first run makes an empty store and unlocked keeps
         // its default false.
         if ((r = RecordStore.openRecordStore("pa", true)).getNumRecords() != 0) {
            byte[] d;
            unlocked = ((d = r.getRecord(1))[0] & 1) != 0;
         }

         r.closeRecordStore();
      } catch (Exception e) {
         ;
      }

      // Starts the 3-second splash timer checked by both run and paint in state 0.
      this.startTime = System.currentTimeMillis();
   }

   /**
    * Draws a one-pixel black outline by drawing the string shifted -1, 0 and +1 pixels
    * horizontally, then the same vertically, and finally once in color on top; every draw uses
    * anchor 33, horizontal centre and bottom.
    */
   public static void drawOutlinedText(Graphics g, String s, int x, int y, int color, int anchor, int outline) {
      g.setColor(0);

      for(int i = -1; i < 2; ++i) {
         g.drawString(s, x + i, y, 33);
      }

      for(int i = -1; i < 2; ++i) {
         g.drawString(s, x, y + i, 33);
      }

      g.setColor(color);
      g.drawString(s, x, y, 33);
   }

   /**
    * Each pass has three steps: handle the pending key, advance the state's own work, then request
    * a repaint and wait for the 60 ms frame to end. The loop exits only when running is false.
    */
   public final void run() {
      this.frameStart = System.currentTimeMillis();

      while(running) {
         // Handle the pending key action for the current state; it is cleared afterwards except in states 2 and 20
         handleInput:
         {
            switch(state) {
            case 2:
               // The game's handleKey decides what stays pending; its return value is written
               // back, and the labelled break skips the reset below so that the value is still
               // there next frame.
               action = this.game.handleKey(action);
               break handleInput;
            case 6:
               // Music prompt: the left soft key keeps music on and the right soft key turns it
               // off. Both go to the press-key screen, whose setState call starts the music only
               // if it is enabled.
               if (action == 4) {
                  this.setState(25);
               } else if (action == 5) {
                  musicEnabled = false;
                  this.setState(25);
               }
               break;
            case 7:
               if (action == 0) {
                  // Wraps around among six entries; adding 6 before subtracting keeps the value
                  // non-negative, e.g. 0 becomes (0 + 5) % 6 = 5.
                  this.selectedIndex = (this.selectedIndex + 6 - 1) % 6;
               } else if (action == 1) {
                  this.selectedIndex = (this.selectedIndex + 1) % 6;
               } else if (isConfirmKey(action)) {
                  // Entry 0 starts a new game through loading state 1, entry 1 opens the save list
                  // with its cursor on slot 0, entries 2-4 open the settings and the two text
                  // pages, and entry 5 quits.
                  switch(this.selectedIndex) {
                  case 0:
                     this.setState(1);
                     break;
                  case 1:
                     this.setState(13);
                     this.selectedIndex = 0;
                     break;
                  case 2:
                     this.setState(8);
                     break;
                  case 3:
                     this.setState(9);
                     break;
                  case 4:
                     this.setState(10);
                     break;
                  case 5:
                     if (musicEnabled) {
                        stopMusic();
                     }

                     // Music is stopped and the player released before running is cleared, so the
                     // loop ends after this frame with no player left open.
                     closeMusic();
                     running = false;
                  }
               }
               break;
            case 8:
               // Select or the left soft key toggles music at once; left and right switch directly
               // to the neighbouring pages 10 and 9, and back restores the menu cursor on entry 2.
               if (isConfirmKey(action)) {
                  toggleMusic();
               } else if (isBackKey(action)) {
                  this.selectedIndex = 2;
                  this.setState(7);
               } else if (action == 2) {
                  this.setState(10);
               } else if (action == 3) {
                  this.setState(9);
               }
               break;
            case 9:
               if (action == 0) {
                  if (this.selectedIndex > 0) {
                     --this.selectedIndex;
                  }
               } else if (action == 1) {
                  // selectedIndex is the first visible line and only grows while lines remain
                  // below the page, e.g. with 30 lines and 13 visible rows it stops at 17.
                  if (this.selectedIndex + this.visibleRows < this.lines.length) {
                     ++this.selectedIndex;
                  }
               } else if (isBackKey(action)) {
                  // Opened from gameplay: the menu images are dropped to save memory, and the game
                  // is handed screenState 33 before play resumes.
                  if (prevState == 2) {
                     this.menuSheet = null;
                     this.uiSheet = null;
                     GameCanvas2.screenState = 33;
                     this.setState(2);
                  } else {
                     this.selectedIndex = 3;
                     this.setState(7);
                  }
               } else if (action == 2) {
                  if (prevState == 2) {
                     // Setting state to 2 before setState makes setState record 2 as prevState, so
                     // flipping between pages 9 and 10 keeps remembering that they were opened
                     // from gameplay.
                     state = 2;
                     this.setState(10);
                  } else {
                     this.setState(8);
                  }
               } else if (action == 3) {
                  if (prevState == 2) {
                     // Same trick as above: keeps prevState at 2 across the page switch so that
                     // back still returns to the game.
                     state = 2;
                  }

                  this.setState(10);
               }
               break;
            case 10:
               if (action == 0) {
                  if (this.selectedIndex > 0) {
                     --this.selectedIndex;
                  }
               } else if (action == 1) {
                  if (this.selectedIndex + this.visibleRows < this.lines.length) {
                     ++this.selectedIndex;
                  }
               } else if (isBackKey(action)) {
                  if (prevState == 2) {
                     this.menuSheet = null;
                     this.uiSheet = null;
                     GameCanvas2.screenState = 33;
                     this.setState(2);
                  } else {
                     this.selectedIndex = 4;
                     this.setState(7);
                  }
               } else if (action == 2) {
                  if (prevState == 2) {
                     state = 2;
                  }

                  this.setState(9);
               } else if (action == 3) {
                  if (prevState == 2) {
                     state = 2;
                     this.setState(9);
                  } else {
                     this.setState(8);
                  }
               }
               break;
            case 13:
               if (isBackKey(action)) {
                  this.selectedIndex = 1;
                  this.setState(7);
               } else if (saveCount > 0) {
                  if (action == 0) {
                     // Wraps among filled slots only, e.g. with two saves, up from slot 0 gives (0
                     // + 2 - 1) % 2 = 1.
                     this.selectedIndex = (this.selectedIndex + saveCount - 1) % saveCount;
                  } else if (action == 1) {
                     this.selectedIndex = (this.selectedIndex + 1) % saveCount;
                  } else if (isConfirmKey(action)) {
                     this.setState(12);
                  } else if (isBackKey(action)) {
                     this.selectedIndex = 1;
                     this.setState(7);
                  }
               }
               break;
            case 14:
               // Unlock prompt: the left soft key starts the purchase through state 15 and the
               // right soft key resumes play. state is assigned directly, so tick, prevState and
               // action keep their values.
               if (stateOne != 0) {
                  if (action == 4) {
                     state = 15;
                  } else if (action == 5) {
                     GameCanvas2.screenState = 1;
                     state = 2;
                  }
               } else if (action == 4) {
                  state = 15;
               } else if (action == 5) {
                  GameCanvas2.screenState = 1;
                  state = 2;
               }
               break;
            case 17:
               // Shop grid of two columns: item i sits in column i % 2 and row i / 2. Up and down
               // move by 2; item 6 sits alone in the last row, so down from 5 steps to 6 and right
               // from 6 is blocked.
               if (action == 0) {
                  if (this.selectedIndex > 1) {
                     this.selectedIndex -= 2;
                  }
               } else if (action == 1) {
                  if (this.selectedIndex < 5) {
                     this.selectedIndex += 2;
                  } else if (this.selectedIndex == 5) {
                     ++this.selectedIndex;
                  }
               } else if (action == 2) {
                  if (this.selectedIndex % 2 == 1) {
                     --this.selectedIndex;
                  }
               } else if (action == 3) {
                  if (this.selectedIndex % 2 == 0 && this.selectedIndex < 6) {
                     ++this.selectedIndex;
                  }
               } else if (action != 7 && action != 4) {
                  if (action == 5) {
                     GameCanvas2.screenState = 33;
                     this.setState(2);
                  }
               } else {
                  // Checks run before the price screen: already holding 100 or more of item 90
                  // blocks item 4, an active multiplier blocks items 2 and 3, and takeItem(85, 1)
                  // returning true blocks item 5. A blocked item shows a message in state 21.
                  if (this.selectedIndex == 4) {
                     // Count of item 90 carried by the player
                     Player2 inventory = GameCanvas2.player;
                     int lightningCount = 0;

                     // The inventory keeps three bytes per entry, with the id at i * 3 and the
                     // count at i * 3 + 1; masking with 255 reads them as 0-255 rather than as
                     // signed bytes.
                     for(int i = 0; i < inventory.listCount; ++i) {
                        if ((inventory.inventory[i * 3] & 255) == 90) {
                           lightningCount = inventory.inventory[i * 3 + 1] & 255;
                           break;
                        }
                     }

                     if (lightningCount >= 100) {
                        this.lines = wrapText("B\u1ea1n \u0111\u00e3 c\u00f3 $" + lightningCount + "tM\u1ed9t ho\u1ea1t \u0111\u1ed9ng s\u00e9t", 240);
                        this.setState(21);
                        break;
                     }
                  } else if (this.selectedIndex == 3) {
                     if (GameCanvas2.player.expMultiplier > 1) {
                        this.lines = wrapText("$ $ \u0110\u00f4i b\u1ea1n \u0111\u00e3 c\u00f3 kinh nghi\u1ec7m", 240);
                        this.setState(21);
                        break;
                     }
                  } else if (this.selectedIndex == 2) {
                     if (GameCanvas2.player.moneyMultiplier > 1) {
                        this.lines = wrapText("B\u1ea1n \u0111\u00e3 c\u00f3 m\u1ed9t ti\u1ec1n $ 4 l\u1ea7n", 240);
                        this.setState(21);
                        break;
                     }
                  } else if (this.selectedIndex == 5 && GameCanvas2.player.takeItem(85, 1)) {
                     this.lines = wrapText("l\u00f4ng $ $ Swan b\u1ea1n \u0111\u00e3 c\u00f3", 240);
                     this.setState(21);
                     break;
                  }

                  // Shows the item's description from the odd slot, e.g. item 3 uses shopTexts[7],
                  // and asks for confirmation in state 19.
                  this.lines = wrapText(shopTexts[(this.selectedIndex << 1) + 1], 240);
                  this.setState(19);
               }
               break;
            case 19:
               // Yes (4) goes to state 18, which starts the purchase; no (5) returns to the shop
               // and drops the description.
               if (action == 4) {
                  this.setState(18);
               } else if (action == 5) {
                  this.setState(17);
                  this.lines = null;
               }
               break;
            case 20:
               // The success screen stays until any key. The labelled break skips the reset, which
               // is harmless because setState already clears action when leaving.
               if (action != -1) {
                  this.setState(17);
               }
               break handleInput;
            case 23:
               // Revive offer: yes goes to purchase state 24. No resets the game and shows the
               // ending screen 11, which returns to the menu after 40 ticks.
               if (action == 4) {
                  state = 24;
               } else if (action == 5) {
                  this.game.resetGame();
                  this.setState(11);
               }
               break;
            case 25:
               // Any key leaves the press-key screen for the main menu, whose setState reloads
               // missing images and starts the menu music.
               if (action != -1) {
                  this.setState(7);
               }
               break;
            default:
               break;
            }

            // Clearing the key here makes one press act only once, in every state except 2 and 20,
            // which leave the loop earlier.
            action = -1;
         }

         ++tick;
         // This marks a new game. Case 1 sets it and falls through into case 4, so both
         // share the tick schedule below. Only case 1 also renders slots at tick 40 and resets
         // the start time at the end.
         boolean newGame = false;
         switch(state) {
         case 0:
            // Once 3 s have passed the splash is freed and the timer restarts, so state 5's paint
            // shows the loading image for a further 3 s.
            if (System.currentTimeMillis() - this.startTime >= 3000L) {
               this.splashImage = null;
               this.startTime = System.currentTimeMillis();
               this.setState(5);
            }
            break;
         case 1:
            newGame = true;
            // renderSlots runs only for a new game; its tick 40 is a frame that the shared
            // schedule below leaves free.
            if (tick == 40) {
               this.game.renderSlots();
            }
         case 4:
            // The running track is stopped and released at tick 1, before the game's own loading
            // starts at tick 5.
            if (tick == 1) {
               if (musicEnabled) {
                  stopMusic();
               }

               closeMusic();
            }

            // Heavy loading is spread over separate ticks so that each frame repaints the progress
            // bar between steps. At 60 ms per frame the whole load takes about 3 s.
            if (tick == 5) {
               if (this.game == null) {
                  this.game = new GameCanvas2();
               }

               this.game.init(newGame);
            } else if (tick == 15) {
               this.game.loadResources();
               this.game.loadMonsterData();
            } else if (tick == 20) {
               this.game.markSkillSprites();
            } else if (tick == 25) {
               this.game.loadItemNames();
            } else if (tick == 35) {
               this.game.initCamera();
            } else if (tick == 45) {
               this.game.loadIcons();
            } else if (tick > 50) {
               loadMusic();
               this.game.resetState();
               if (newGame) {
                  this.game.startTime = System.currentTimeMillis();
               }

               if (musicEnabled) {
                  playMusic();
               }

               this.setState(2);
               // Freed after the state has left loading, so that a paint still pending for the
               // loading screen does not meet them null.
               this.lines = null;
               this.progressBar = null;
            }
            break;
         case 2:
            this.game.update();
            // The game signals a screen change through screenState: 34 opens the text page, 36
            // returns to the menu (cursor on entry 1 when saves exist), 57 shows the story scroll,
            // 55 the unlock prompt, 56 the shop and 58 the revive offer.
            if (GameCanvas2.screenState == 34) {
               this.setState(9);
            } else if (GameCanvas2.screenState == 36) {
               this.game.resetGame();
               if (saveCount > 0) {
                  this.selectedIndex = 1;
               } else {
                  this.selectedIndex = 0;
               }

               this.setState(7);
            } else if (GameCanvas2.screenState == 57) {
               this.game.resetGame();
               this.setState(22);
            } else if (GameCanvas2.screenState == 55) {
               this.setState(14);
            } else if (GameCanvas2.screenState == 56) {
               this.setState(17);
            } else if (GameCanvas2.screenState == 58) {
               this.setState(23);
            }
            break;
         case 3:
            // Frees the game's resources and reloads everything through loading state 4.
            this.game.releaseGame();
            this.setState(4);
            break;
         case 5:
            // Menu assets are loaded on separate ticks behind the loading screen; at tick 44 the
            // save times are read, and the cursor starts on entry 1 when a save exists.
            if (tick == 11) {
               this.menuSheet = SpriteSheet.loadImage(84);
            } else if (tick == 22) {
               this.pressKeyImage = SpriteSheet.loadImage(85);

               try {
                  cmdImage = Image.createImage("/cmd.png");
               } catch (IOException e) {
                  ;
               }
            } else if (tick == 33) {
               this.uiSheet = SpriteSheet.loadImage(77);
            } else if (tick == 44) {
               loadPlayTimes();
               if (saveCount > 0) {
                  this.selectedIndex = 1;
               }
            } else if (tick > 63) {
               this.loadingImage = null;
               this.setState(6);
            }
            break;
         case 11:
            // The ending text stays for 40 ticks, about 2.4 s, before the menu.
            if (tick > 40) {
               if (saveCount > 0) {
                  this.selectedIndex = 1;
               } else {
                  this.selectedIndex = 0;
               }

               this.setState(7);
            }
            break;
         case 12:
            // Same staged pattern as the new-game load, with extra steps that load the chosen slot
            // and restore its script patches and entities by selectedIndex.
            if (tick == 1) {
               if (musicEnabled) {
                  stopMusic();
               }

               closeMusic();
            }

            if (tick == 5) {
               if (this.game == null) {
                  this.game = new GameCanvas2();
               }

               this.game.init(false);
            } else if (tick == 10) {
               this.game.loadSave(this.selectedIndex);
            } else if (tick == 15) {
               this.game.loadResources();
               this.game.loadMonsterData();
            } else if (tick == 20) {
               GameCanvas2.restoreScriptPatches(this.selectedIndex);
            } else if (tick == 23) {
               GameCanvas2.restoreEntities(this.selectedIndex);
            } else if (tick == 25) {
               this.game.markSkillSprites();
            } else if (tick == 30) {
               this.game.loadItemNames();
            } else if (tick == 35) {
               this.game.initCamera();
            } else if (tick == 40) {
               this.game.loadIcons();
            } else if (tick == 45) {
               this.game.renderSlots();
            } else if (tick > 50) {
               loadMusic();
               // screenState 1 resumes normal play, as the other routes back into the game also
               // use.
               GameCanvas2.screenState = 1;
               this.game.snapCamera();
               // Moves the start time back by the saved play time so the game clock continues from
               // it, e.g. 1 h 2 min 3 s gives 3723 s and startTime = now - 3,723,000 ms.
               this.game.startTime = System.currentTimeMillis() - (playTimes[(this.selectedIndex << 2) + 1] * 3600 + playTimes[(this.selectedIndex << 2) + 2] * 60 + playTimes[(this.selectedIndex << 2) + 3]) * 1000;
               if (musicEnabled) {
                  playMusic();
               }

               this.setState(2);
               this.lines = null;
               this.progressBar = null;
            }
            break;
         case 15:
         case 18:
         case 24:
            // Records which purchase began, then passes through waiting state 28, so this frame's
            // repaint can show the waiting screen before checkCode runs on the next frame.
            pendingState = state;
            this.setState(28);
            break;
         case 16:
            // The failure message stays for 20 ticks, then returns to the screen the purchase came
            // from: the game, the revive offer, or the shop confirm screen, whose lines are still
            // set.
            if (tick >= 20) {
               if (pendingState == 15) {
                  GameCanvas2.screenState = 1;
                  this.setState(2);
               } else if (pendingState == 24) {
                  this.setState(23);
               } else {
                  this.setState(19);
               }
            }
            break;
         case 21:
            if (tick >= 20) {
               this.setState(17);
               this.lines = null;
            }
            break;
         case 22:
            // Line i is drawn at y = 320 - tick + i * 30, so the text rises one pixel per frame;
            // it ends once the last line's position passes above 160 - 30, e.g. with 2 lines at
            // tick 221.
            if (320 - tick + this.lines.length * 30 < 160) {
               if (saveCount > 0) {
                  this.selectedIndex = 1;
               } else {
                  this.selectedIndex = 0;
               }

               this.lines = null;
               this.setState(7);
            }
            break;
         case 28:
            switch(pendingState) {
            case 15:
               // Each purchase sends its own code: "1" for the unlock, "2" to "8" for shop items 0
               // to 6, and "9" for the revive. The unlock is saved at once so that it persists
               // across runs.
               if (checkCode("1")) {
                  unlocked = true;
                  saveSettings();
                  GameCanvas2.screenState = 1;
                  this.setState(2);
               } else {
                  this.setState(16);
               }
               break;
            case 18:
               if (checkCode(String.valueOf(this.selectedIndex + 2))) {
                  switch(this.selectedIndex) {
                  case 0:
                     GameCanvas2.player.addItem(105, 1, true);
                     GameCanvas2.player.adjustStat(14, 4);
                     break;
                  case 1:
                     GameCanvas2.player.addItem(106, 1, true);
                     GameCanvas2.player.adjustStat(14, 6);
                     break;
                  case 2:
                     // Shifting left by 2 multiplies the money multiplier by 4 and shifting by 1
                     // doubles experience, matching the shop texts; the shop check above blocks a
                     // second purchase while either multiplier is above 1.
                     GameCanvas2.player.moneyMultiplier <<= 2;
                     break;
                  case 3:
                     GameCanvas2.player.expMultiplier <<= 1;
                     break;
                  case 4:
                     GameCanvas2.player.addItem(90, 99, true);
                     break;
                  case 5:
                     GameCanvas2.player.addItem(85, 1, true);
                     GameCanvas2.player.adjustStat(14, -99);
                     break;
                  case 6:
                     GameCanvas2.player.skillPoints += 10;
                  }

                  this.setState(20);
               } else {
                  this.setState(16);
               }
               break;
            case 24:
               if (checkCode("9")) {
                  GameCanvas2.screenState = 1;
                  this.setState(2);
                  GameCanvas2.player.addItem(14, 3, true);
                  GameCanvas2.player.adjustStat(14, 3);
               } else {
                  this.setState(16);
               }
            }
         }

         // The repaint request is made once per frame, after the state work, so paint sees the
         // state this frame produced.
         repaint();

         // Yields until 60 ms have passed since the frame began, about 16 frames per second; a
         // frame that ran longer does not wait at all.
         while(System.currentTimeMillis() - this.frameStart < 60L) {
            Thread.yield();
         }

         this.frameStart = System.currentTimeMillis();
      }

      // Runs only after the Exit entry has cleared running, and ends the application through
      // XConnection.instance.
      XConnection.instance.destroyApp(true);
   }

   // Splits text into lines: '$' starts a new line, '&' starts an indented line, long lines wrap at maxWidth
   private static String[] wrapText(String text, int maxWidth) {
      // The text must not be empty, since charAt(0) is read; a leading '$' or '&' marker is
      // skipped, and the loop starts at 1, so the first character is never a break. For example,
      // "a$b&c" gives "a", "b" and "&c".
      int lineCount;
      lineCount = 0;
      int lineStart = text.charAt(0) == '$' || text.charAt(0) == '&' ? 1 : 0;
      int lineWidth = 0;
      String linePrefix = "";
      Vector result = new Vector();
      // Lines starting with '&' keep that prefix; the painters strip it and indent the line by two
      // wide glyphs, and the same indent is counted against the width here.
      int indentWidth = hanCharWidth << 1;
      if (text.charAt(0) == '&') {
         lineWidth += indentWidth;
         linePrefix = "&";
      }

      for(int i = 1; i < text.length(); ++i) {
         if (text.charAt(i) == '$') {
            result.addElement(new StringBuffer().append(linePrefix).append(text.substring(lineStart, i)).toString());
            lineStart = i + 1;
            lineWidth = 0;
            linePrefix = "";
            ++lineCount;
         } else if (text.charAt(i) == '&') {
            result.addElement(new StringBuffer().append(linePrefix).append(text.substring(lineStart, i)).toString());
            lineStart = i + 1;
            lineWidth = indentWidth;
            linePrefix = "&";
            ++lineCount;
         } else if (lineWidth + smallFont.substringWidth(text, lineStart, i - lineStart + 1) > maxWidth) {
            result.addElement(new StringBuffer().append(linePrefix).append(text.substring(lineStart, i)).toString());
            lineStart = i;
            lineWidth = 0;
            linePrefix = "";
            ++lineCount;
         }
      }

      // The remainder always becomes the final line, so the result has at least one element and
      // one more line than the breaks found.
      result.addElement(new StringBuffer().append(linePrefix).append(text.substring(lineStart)).toString());
      ++lineCount;
      String[] lines = new String[lineCount];

      for(int i = 0; i < lineCount; ++i) {
         lines[i] = (String)result.elementAt(i);
      }

      return lines;
   }

   // Draws text where "^b", "^g", "^r" and other "^x" markers switch the color
   public static void drawColoredText(String text, int x, int y, int anchor, Graphics g) {
      // Color markers are '^' followed by one letter (94 is '^'); each '^' must have a character
      // after it, because charAt(idx + 1) is read.
      int lastIdx = 0;

      int idx;
      for(; (idx = text.indexOf(94, lastIdx)) >= 0; lastIdx = idx + 2) {
         // Anchor 4 is LEFT, because x advances by each run's width to place the next run after
         // it; callers supply only the vertical part of the anchor.
         g.drawSubstring(text, lastIdx, idx - lastIdx, x, y, anchor | 4);
         x += smallFont.substringWidth(text, lastIdx, idx - lastIdx);
         // The letter after '^' picks the color for the following text: b blue, g green, r red,
         // and any other letter white. The first run uses whatever color the caller set.
         switch(text.charAt(idx + 1)) {
         case 'b':
            g.setColor(255);
            break;
         case 'g':
            g.setColor(65280);
            break;
         case 'r':
            g.setColor(16711680);
            break;
         default:
            g.setColor(16777215);
         }
      }

      g.drawSubstring(text, lastIdx, text.length() - lastIdx, x, y, anchor | 4);
   }

   /**
    * Works like wrapText with color carried across breaks: each new line starts with "^" plus the
    * current color letter, so drawColoredText restores it. lineStart begins at 1, so the first
    * character is always dropped and the text should begin with '$' or '&'.
    */
   public static String[] wrapColoredText(String text, int maxWidth) {
      int lineCount = 0;
      int lineStart = 1;
      int indentWidth = hanCharWidth << 1;
      int lineWidth = 0;
      String linePrefix = "";
      char currentColor = 'w';
      Vector result = new Vector();
      if (text.charAt(0) == '&') {
         lineWidth += indentWidth;
         linePrefix = "&";
      }

      for(int i = 1; i < text.length(); ++i) {
         if (text.charAt(i) == '$') {
            result.addElement(new StringBuffer().append(linePrefix).append(text.substring(lineStart, i)).toString());
            lineStart = i + 1;
            lineWidth = 0;
            linePrefix = new StringBuffer().append("^").append(currentColor).toString();
            ++lineCount;
         } else if (text.charAt(i) == '&') {
            result.addElement(new StringBuffer().append(linePrefix).append(text.substring(lineStart, i)).toString());
            lineStart = i + 1;
            lineWidth = indentWidth;
            linePrefix = new StringBuffer().append("&^").append(currentColor).toString();
            ++lineCount;
         } else if (text.charAt(i) == '^') {
            // The marker is moved into the prefix and skipped, and only the text before it is
            // added to lineWidth, so markers take no width. For example, "$ab^rcd$ef" gives
            // "ab^rcd" and "^ref".
            linePrefix = new StringBuffer().append(linePrefix).append(text.substring(lineStart, i)).append(text.substring(i, i + 2)).toString();
            lineWidth += smallFont.substringWidth(text, lineStart, i - lineStart);
            lineStart = i + 2;
            ++i;
            currentColor = text.charAt(i);
         } else if (lineWidth + smallFont.substringWidth(text, lineStart, i - lineStart + 1) > maxWidth) {
            result.addElement(new StringBuffer().append(linePrefix).append(text.substring(lineStart, i)).toString());
            lineStart = i;
            lineWidth = 0;
            linePrefix = new StringBuffer().append("^").append(currentColor).toString();
            ++lineCount;
         }
      }

      result.addElement(new StringBuffer().append(linePrefix).append(text.substring(lineStart)).toString());
      ++lineCount;
      String[] lines = new String[lineCount];

      for(int i = 0; i < lineCount; ++i) {
         lines[i] = (String)result.elementAt(i);
      }

      return lines;
   }

   private void drawMainMenu(Graphics g, int cursor) {
      // Clears the screen before drawing; each entry sits on a 22-pixel row starting at y 94.
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      // The two arrow sprites flank the cursor row and move in and out by |wobble| pixels, 0 to 4,
      // as wobble cycles.
      SpriteSheet.drawImageRegion(g, this.menuSheet, 312, 0, 24, 13, 0, 68 - Math.abs(this.wobble), 94 + cursor * 22);
      SpriteSheet.drawImageRegion(g, this.menuSheet, 312, 0, 24, 13, 8192, 148 + Math.abs(this.wobble), 94 + cursor * 22);

      for(int i = 0; i < 6; ++i) {
         if (cursor != i) {
            // Unselected labels come from 48-wide cells starting at x 336 of the sheet, and the
            // selected label from a 52-wide cell at i * 52, drawn 2 pixels further left.
            SpriteSheet.drawImageRegion(g, this.menuSheet, 336 + i * 48, 0, 48, 13, 0, 96, 94 + i * 22);
         } else {
            SpriteSheet.drawImageRegion(g, this.menuSheet, i * 52, 0, 52, 13, 0, 94, 94 + i * 22);
         }
      }

      ++this.wobble;
      if (this.wobble > 4) {
         this.wobble = -4;
      }

      g.setClip(0, 0, 240, 320);
      g.setColor(16777215);
      g.drawString("v2.0", 239, 319, 40);
   }

   public static void drawNavButtons(Graphics g, boolean leftBtn, boolean rightBtn) {
      if (leftBtn) {
         // Both icons are 14 by 12 pixels, drawn in the bottom-left and bottom-right corners at y
         // 306; cmdImage must already be loaded, which happens in state 5.
         SpriteSheet.drawImageRegion(g, cmdImage, 0, 0, 14, 12, 0, 2, 306);
      }

      if (rightBtn) {
         SpriteSheet.drawImageRegion(g, cmdImage, 14, 0, 14, 12, 0, 224, 306);
      }

   }

   public final void paint(Graphics g) {
      g.setFont(smallFont);
      switch(state) {
      case 0:
         // Draws only during the first 3 s; after that the splash is freed and the state changes
         // on the next frame.
         if (System.currentTimeMillis() - this.startTime < 3000L) {
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(this.splashImage, (240 - this.splashImage.getWidth()) / 2, (320 - this.splashImage.getHeight()) / 2, 20);
         }
         break;
      case 1:
      case 4:
      case 12:
         g.setClip(0, 0, 240, 320);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16776960);

         // Tip lines start at y 99 with 30-pixel spacing; a leading '&' is dropped and the line is
         // shifted right by two wide glyphs.
         for(int i = 0; i < this.lines.length; ++i) {
            if (this.lines[i].startsWith("&")) {
               g.drawSubstring(this.lines[i], 1, this.lines[i].length() - 1, 16 + (hanCharWidth << 1), 99 + i * 30, 20);
            } else {
               g.drawString(this.lines[i], 16, 99 + i * 30, 20);
            }
         }

         g.drawImage(this.progressBar, 44, 275, 20);
         g.setColor(2256796);
         // Bar width grows 2.4 pixels per tick, e.g. tick 25 gives 60 pixels and tick 50 gives 120
         // pixels, filling x 59 to 179 just before loading ends.
         int barWidth = (tick << 1) * 120 / 100;
         g.drawLine(59, 280, 59 + barWidth, 280);
         g.setColor(3778277);
         g.fillRect(59, 281, barWidth, 2);
         break;
      case 2:
         this.game.render(g);
         break;
      case 5:
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         // After 3 s in this state the loading image is replaced by a text line until the music
         // prompt appears.
         if (System.currentTimeMillis() - this.startTime >= 3000L) {
            g.setColor(16777215);
            g.drawString("Đang tải", 120, 290, 17);
         } else {
            g.drawImage(this.loadingImage, (240 - this.loadingImage.getWidth()) / 2, (320 - this.loadingImage.getHeight()) / 2, 20);
         }
         break;
      case 6:
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);
         g.drawString("Mở âm nhạc?", 120, 160, 17);
         g.drawString("Có", 4, 316, 36);
         g.drawString("Không", 236, 316, 40);
         break;
      case 7:
         drawMainMenu(g, this.selectedIndex);
         drawNavButtons(g, true, false);
         break;
      case 8:
         drawDialogBox(g, this.uiSheet, 240, 320, true);
         SpriteSheet.drawImageRegion(g, this.menuSheet, 432, 0, 48, 11, 0, 96, 15);
         SpriteSheet.drawImageRegion(g, this.uiSheet, 0, 58, 7, 17, 0, 56, 11);
         SpriteSheet.drawImageRegion(g, this.uiSheet, 0, 58, 7, 17, 8192, 177, 11);
         g.setClip(0, 0, 240, 320);
         g.setColor(16777215);
         if (musicEnabled) {
            g.drawString("Âm nhạc  mở", 120, 160, 33);
         } else {
            g.drawString("Ăm nhạc  tắt", 120, 160, 33);
         }

         drawNavButtons(g, true, true);
         break;
      case 9: {
         drawDialogBox(g, this.uiSheet, 240, 320, true);
         SpriteSheet.drawImageRegion(g, this.menuSheet, 480, 0, 48, 11, 0, 96, 15);
         SpriteSheet.drawImageRegion(g, this.uiSheet, 0, 58, 7, 17, 0, 56, 11);
         SpriteSheet.drawImageRegion(g, this.uiSheet, 0, 58, 7, 17, 8192, 177, 11);
         g.setClip(0, 0, 240, 320);
         g.setColor(16777215);
         // Draws lines selectedIndex to limit - 1 with fontHeight + 4 pixels per row; the up and
         // down arrows below appear only when lines lie above or below the page.
         int limit = Math.min(this.lines.length, this.selectedIndex + this.visibleRows);

         for(int i = this.selectedIndex; i < limit; ++i) {
            if (this.lines[i].startsWith("&")) {
               g.drawSubstring(this.lines[i], 1, this.lines[i].length() - 1, this.textX + (hanCharWidth << 1), this.textY + (i - this.selectedIndex) * (fontHeight + 4), 20);
            } else {
               g.drawString(this.lines[i], this.textX, this.textY + (i - this.selectedIndex) * (fontHeight + 4), 20);
            }
         }

         if (this.selectedIndex > 0) {
            SpriteSheet.drawImageRegion(g, this.uiSheet, 76, 68, 9, 5, 0, 116, this.textY - 5 - 4);
         }

         if (limit < this.lines.length) {
            SpriteSheet.drawImageRegion(g, this.uiSheet, 76, 68, 9, 5, 16384, 116, this.textY + this.visibleRows * (fontHeight + 4) - 4 + 4);
         }

         drawNavButtons(g, false, true);
         break;
      }
      case 10: {
         drawDialogBox(g, this.uiSheet, 240, 320, true);
         SpriteSheet.drawImageRegion(g, this.menuSheet, 528, 0, 48, 11, 0, 96, 15);
         SpriteSheet.drawImageRegion(g, this.uiSheet, 0, 58, 7, 17, 0, 56, 11);
         SpriteSheet.drawImageRegion(g, this.uiSheet, 0, 58, 7, 17, 8192, 177, 11);
         g.setClip(0, 0, 240, 320);
         g.setColor(16777215);
         int limit = Math.min(this.lines.length, this.selectedIndex + this.visibleRows);

         for(int i = this.selectedIndex; i < limit; ++i) {
            if (this.lines[i].startsWith("&")) {
               g.drawSubstring(this.lines[i], 1, this.lines[i].length() - 1, this.textX + (hanCharWidth << 1), this.textY + (i - this.selectedIndex) * (fontHeight + 4), 20);
            } else {
               g.drawString(this.lines[i], this.textX, this.textY + (i - this.selectedIndex) * (fontHeight + 4), 20);
            }
         }

         if (this.selectedIndex > 0) {
            SpriteSheet.drawImageRegion(g, this.uiSheet, 76, 68, 9, 5, 0, 116, this.textY - 5 - 4);
         }

         if (limit < this.lines.length) {
            SpriteSheet.drawImageRegion(g, this.uiSheet, 76, 68, 9, 5, 16384, 116, this.textY + this.visibleRows * (fontHeight + 4) - 4 + 4);
         }

         drawNavButtons(g, false, true);
         break;
      }
      case 11:
         g.setClip(0, 0, 240, 320);
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);
         g.drawString("Cuộc vui kết thúc", 120, 160, 33);
         break;
      case 13:
         // The menu stays behind with entry 1 highlighted, and the save popup is drawn over it.
         drawMainMenu(g, 1);
         drawSaveSlots(g, this.selectedIndex);
         drawNavButtons(g, true, true);
         break;
      case 14:
         g.setClip(0, 0, 240, 320);
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);
         g.drawString("Điểm được mở?", 120, 53, 17);
         g.drawString("2 nhân dân tệ để mua giá.", 120, 106, 17);
         g.drawString("Có", 4, 316, 36);
         g.drawString("Không", 236, 316, 40);
         break;
      case 16:
         g.setClip(0, 0, 240, 320);
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);
         g.drawString("Nếu không mua", 120, 160, 17);
         break;
      case 17:
         g.setClip(0, 0, 240, 320);
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);

         // Grid positions: x = 60 * (1 + 2 * (i % 2)) gives 60 or 180, and y = 64 * (i / 2 + 1)
         // gives 64, 128, 192 or 256; only the even name entries are drawn.
         for(int i = 0; i < 7; ++i) {
            if (i == this.selectedIndex) {
               g.setColor(65280);
               g.drawString(shopTexts[i << 1], 60 * (1 + (i % 2 << 1)), 64 * (i / 2 + 1), 33);
               g.setColor(16777215);
            } else {
               g.drawString(shopTexts[i << 1], 60 * (1 + (i % 2 << 1)), 64 * (i / 2 + 1), 33);
            }
         }

         g.drawString("Thông tin chi tiết", 4, 316, 36);
         g.drawString("Quay trở kại lần", 236, 316, 40);
         break;
      case 19:
         g.setClip(0, 0, 240, 320);
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);

         for(int i = 0; i < this.lines.length; ++i) {
            g.drawString(this.lines[i], 120, 53 + i * 20, 17);
         }

         g.drawString("Có", 4, 316, 36);
         g.drawString("Không", 236, 316, 40);
         break;
      case 20:
         g.setClip(0, 0, 240, 320);
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);
         g.drawString("Mua thành công！", 120, 106, 17);
         g.setColor(16711680);
         g.drawString("Xin lưu ý rằng Lưu kịp thời!", 120, 212, 17);
         break;
      case 21:
         g.setClip(0, 0, 240, 320);
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);

         for(int i = 0; i < this.lines.length; ++i) {
            // Message lines are spaced 106 pixels apart starting at y 106.
            g.drawString(this.lines[i], 120, 106 * (i + 1), 17);
         }
         break;
      case 22:
         g.setClip(0, 0, 240, 320);
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);

         for(int i = 0; i < this.lines.length; ++i) {
            // Same formula as the exit test in run, so the scroll ends in step with what is drawn.
            g.drawString(this.lines[i], 10, 320 - tick + i * 30, 20);
         }
         break;
      case 23:
         g.setClip(0, 0, 240, 320);
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);
         g.drawString("Cho dù trong sự sống lại hiện trường, 10 giây", 120, 64, 17);
         g.drawString("Invincible, cùng với ba nước Black Dragon?", 120, 79, 17);
         g.drawString("2 nhân dân tệ để mua phí", 120, 94, 17);
         g.drawString("Có", 4, 316, 36);
         g.drawString("Không", 236, 316, 40);
         break;
      case 25:
         g.setClip(0, 0, 240, 320);
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.drawImage(this.pressKeyImage, (240 - this.pressKeyImage.getWidth()) / 2, (320 - this.pressKeyImage.getHeight()) / 2 - 13, 20);
         // wobble is positive for 4 of every 9 frames, so the prompt alternates between two
         // colors.
         ++this.wobble;
         if (this.wobble > 4) {
            this.wobble = -4;
         }

         if (this.wobble > 0) {
            g.setColor(2256796);
         } else {
            g.setColor(3778277);
         }

         g.setFont(titleFont);
         g.drawString("<Press Phím bất kỳ để enter>", 120, (320 + this.pressKeyImage.getHeight()) / 2 - 8, 17);
         g.setColor(16777215);
         g.drawString("v2.0", 239, 319, 40);
         break;
      case 28:
         g.setClip(0, 0, 240, 320);
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);
         g.drawString("Mua hàng", 120, 106, 17);
         g.drawString("Xin vui lòng chờ", 120, 212, 17);
         break;
      default:
         break;
      }

   }

   private static void loadPlayTimes() {
      // Record i is read for slot i / 3 in steps of four records, so records 1 and 5 give slots 0
      // and 1; saveCount is rebuilt from zero. Any failure leaves the slots read so far.
      try {
         RecordStore r;
         int n = (r = RecordStore.openRecordStore("al", true)).getNumRecords();
         saveCount = 0;

         for(int i = 1; i < n; i += 4) {
            parseTimeRecord(r.getRecord(i), i / 3);
         }

         r.closeRecordStore();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Writes two bytes with the unlock bit in bit 0 of the first, updating record 1 or creating it
    * on first use so that the constructor can read it.
    */
   private static void saveSettings() {
      byte[] b = new byte[2];
      if (unlocked) {
         b[0] = (byte)(b[0] | 1);
         b[1] = 0;
      }

      try {
         RecordStore r;
         if ((r = RecordStore.openRecordStore("pa", true)).getNumRecords() == 0) {
            r.addRecord(b, 0, b.length);
         } else {
            r.setRecord(1, b, 0, b.length);
         }

         r.closeRecordStore();
      } catch (Exception e) {
         ;
      }

   }

   // Stores the level and the play time (hours, minutes, seconds) of a save slot
   public static void parseTimeRecord(byte[] data, int slot) {
      playTimes[slot << 2] = data[0];
      long time = BinUtil.readLong(data, 1) / 1000L;
      playTimes[(slot << 2) + 1] = (int)(time / 3600L);
      playTimes[(slot << 2) + 2] = (int)(time / 60L % 60L);
      playTimes[(slot << 2) + 3] = (int)(time % 60L);
      // The count grows by one when the slot is at or past it, so slots read in order 0 then 1
      // give 2.
      if (slot >= saveCount) {
         ++saveCount;
      }
   }

   public static void drawSaveSlots(Graphics g, int selected) {
      // Popup size follows the font: it is 9 wide glyphs plus 24 pixels wide and four text lines
      // plus 38 pixels tall, centred on the 240 by 320 screen.
      int top = (320 - 38 - (fontHeight << 2)) / 2;
      int savePopupWidth = 24 + hanCharWidth * 9;
      int savePopupHeight = 38 + (fontHeight << 2);
      g.setClip(0, 0, 240, 320);
      g.setColor(3744277);
      g.fillRect((240 - savePopupWidth) / 2, top, savePopupWidth, savePopupHeight);
      g.setColor(11237241);
      g.drawRect((240 - savePopupWidth) / 2, top, savePopupWidth, savePopupHeight);
      g.setColor(16777215);

      for(int i = 0; i < 2; ++i) {
         int base = (240 - savePopupWidth) / 2 + 12;
         if (i == selected) {
            g.setColor(16776960);
         }

         // A filled slot shows its level plus one and its play time as h:mm:ss, e.g. minutes 5
         // become ":05"; an empty slot gets a single placeholder line. The selected slot is
         // yellow.
         if (i < saveCount) {
            g.drawString(new StringBuffer().append("Lớp").append(playTimes[i << 2] + 1).toString(), base, top + 10 + i * (14 + (fontHeight << 1)), 20);
            g.drawString(new StringBuffer().append("Game dài").append(playTimes[(i << 2) + 1]).append(playTimes[(i << 2) + 2] < 10 ? ":0" : ":").append(playTimes[(i << 2) + 2]).append(playTimes[(i << 2) + 3] < 10 ? ":0" : ":").append(playTimes[(i << 2) + 3]).toString(), base, top + 10 + fontHeight + 4 + i * (14 + (fontHeight << 1)), 20);
         } else {
            g.drawString("Không khí", base, top + 10 + i * (14 + (fontHeight << 1)), 20);
         }

         if (i == selected) {
            g.setColor(16777215);
         }
      }

   }

   private void setState(int state) {
	  // Resetting tick makes tick-scheduled states start from 0, and clearing action stops a key
	  // meant for the old screen from acting on the new one.
	  tick = 0;
      prevState = GameCanvas.state;
      GameCanvas.state = state;
      action = -1;
      switch(GameCanvas.state) {
      case 1:
      case 12:
         // Loading screens drop the menu images and text first, then fall through to case 4 to
         // load a tip and the progress bar.
         this.menuSheet = null;
         this.pressKeyImage = null;
         this.uiSheet = null;
         this.lines = null;
      case 4:
         // Loading screens show the next tip and the progress bar
         try {
            // The tip index keeps rising across loads and is reduced mod the length of tips.
            // Successive loading screens cycle through the tips in order.
            this.lines = wrapText(tips[this.tipIndex++ % tips.length], 208);
            this.progressBar = Image.createImage("/bar.png");
         } catch (Exception e) {
            ;
         }
         break;
      case 7:
         // Images freed for gameplay or loading are reloaded here; if the menu came from the game,
         // the game's track is replaced with the menu track.
         if (this.menuSheet == null) {
            this.menuSheet = SpriteSheet.loadImage(84);
         }

         if (this.pressKeyImage == null) {
            this.pressKeyImage = SpriteSheet.loadImage(85);
         }

         if (this.uiSheet == null) {
            this.uiSheet = SpriteSheet.loadImage(77);
         }

         musicPath = "/0.mid";
         if (prevState == 2) {
            stopMusic();
            closeMusic();
            loadMusic();
         }

         if (musicEnabled) {
            playMusic();
         }
         break;
      case 9:
         if (this.menuSheet == null) {
            this.menuSheet = SpriteSheet.loadImage(84);
         }

         if (this.uiSheet == null) {
            this.uiSheet = SpriteSheet.loadImage(77);
         }

         this.selectedIndex = 0;
         // The width is rounded down to whole wide glyphs, e.g. 12-pixel glyphs give 17 * 12 = 204
         // and textX = 18.
         int textWidth = hanCharWidth * (208 / hanCharWidth);
         this.textX = (240 - textWidth) / 2;
         this.lines = null;
         this.lines = wrapText(this.helpTexts[0], textWidth);
         // With fontHeight 16, rows are 20 pixels, so 270 / 20 = 13 rows and textY = 38 + (266 -
         // 256) / 2 = 43.
         this.visibleRows = 270 / (fontHeight + 4);
         this.textY = 38 + (266 - ((this.visibleRows) * (fontHeight + 4) - 4)) / 2;
         break;
      case 10:
         this.selectedIndex = 0;
         textWidth = hanCharWidth * (208 / hanCharWidth);
         this.textX = (240 - textWidth) / 2;
         this.lines = null;
         this.lines = wrapText(this.helpTexts[1], textWidth);
         this.visibleRows = 270 / (fontHeight + 4);
         this.textY = 38 + (266 - ((this.visibleRows) * (fontHeight + 4) - 4)) / 2;
         break;
      case 17:
         this.selectedIndex = 0;
         break;
      case 22:
         this.lines = wrapText("Tôi tỉnh dậy,tg chỉ có màu đen,bộ não đã đc lặp lại với một cái tên\"Ryan\". $ ...", 220);
         break;
      case 25:
         musicPath = "/0.mid";
         // The track is always closed and reloaded, so it restarts from the beginning even when a
         // player already exists.
         stopMusic();
         closeMusic();
         loadMusic();
         if (musicEnabled) {
            playMusic();
         }
      }

   }

   public static boolean isConfirmKey(int key) {
      // Select (7) and the left soft key (4) both count as confirm.
      return key == 7 || key == 4;
   }

   public static boolean isBackKey(int key) {
      return key == 5;
   }

   public static void drawDialogBox(Graphics g, Image sheet, int width, int height, boolean drawTitle) {
      int count = 0;
      int i = 0;
      // Builds a frame of the given size centred on the screen from 88 by 20 corner pieces,
      // 17-pixel top and bottom fillers, and 14 by 48 side fillers.
      SpriteSheet.drawImageRegion(g, sheet, 0, 0, 88, 20, 16384, (240 - width) / 2, (320 - height) / 2);
      // Rounds up to whole fillers, e.g. width 240 needs (240 - 176) / 17 = 3 with remainder 13,
      // so 4 fillers; height 320 needs 6 side pieces.
      count = (width - 176) / 17 + ((width - 176) % 17 == 0 ? 0 : 1);

      for(i = 0; i < count; ++i) {
         SpriteSheet.drawImageRegion(g, sheet, 71, 0, 17, 20, 16384, (240 - width) / 2 + 88 + i * 17, (320 - height) / 2);
         SpriteSheet.drawImageRegion(g, sheet, 71, 0, 17, 20, 0, (240 - width) / 2 + 88 + i * 17, (height + 320) / 2 - 20);
      }

      SpriteSheet.drawImageRegion(g, sheet, 0, 0, 88, 20, 24576, (width + 240) / 2 - 88, (320 - height) / 2);
      count = (height - 40) / 48 + ((height - 40) % 48 == 0 ? 0 : 1);

      for(i = 0; i < count; ++i) {
         SpriteSheet.drawImageRegion(g, sheet, 81, 20, 14, 48, 0, (240 - width) / 2, (320 - height) / 2 + 20 + i * 48);
         SpriteSheet.drawImageRegion(g, sheet, 81, 20, 14, 48, 8192, (width + 240) / 2 - 14, (320 - height) / 2 + 20 + i * 48);
      }

      SpriteSheet.drawImageRegion(g, sheet, 0, 0, 88, 20, 0, (240 - width) / 2, (height + 320) / 2 - 20);
      SpriteSheet.drawImageRegion(g, sheet, 0, 0, 88, 20, 8192, (width + 240) / 2 - 88, (height + 320) / 2 - 20);
      g.setClip(0, 0, 240, 320);
      // Blacks out whatever lies outside a frame smaller than the screen, then fills the inner
      // area, 14 pixels in from the sides and 20 from top and bottom.
      if (width < 240) {
         g.setColor(0);
         g.fillRect(0, 0, (240 - width) / 2, 320);
         g.fillRect((width + 240) / 2, 0, (240 - width) / 2, 320);
      }

      if (height < 320) {
         g.setColor(0);
         g.fillRect((240 - width) / 2, 0, width, (320 - height) / 2);
         g.fillRect((240 - width) / 2, (height + 320) / 2, width, (320 - height) / 2);
      }

      g.setColor(7952710);
      g.fillRect((240 - width) / 2 + 14, (320 - height) / 2 + 20, width - 28, height - 40);
      if (drawTitle) {
         // The title ornament is drawn in two halves at x 74 and 120, the second with the same
         // transform the frame uses for its right-hand pieces.
         SpriteSheet.drawImageRegion(g, sheet, 7, 58, 46, 19, 0, 74, (320 - height) / 2 + 12);
         SpriteSheet.drawImageRegion(g, sheet, 7, 58, 46, 19, 8192, 120, (320 - height) / 2 + 12);
      }

   }

   public final void keyPressed(int keyCode) {
      // Negative codes are the FullCanvas arrow keys -1 to -4 (up, down, left, right), the centre
      // key -5 and the left and right soft keys -6 and -7. The digit keys 2, 8, 4, 6 and 5 repeat
      // the arrows and select, and other keys get codes 6 and 8 to 13.
      switch(keyCode) {
      case -7:
         action = 5;
         return;
      case -6:
         action = 4;
         return;
      case -5:
         action = 7;
         return;
      case -4:
         action = 3;
         return;
      case -3:
         action = 2;
         return;
      case -2:
         action = 1;
         return;
      case -1:
         action = 0;
         return;
      default:
         switch(keyCode) {
         case 35:
            action = 9;
            return;
         case 42:
            action = 8;
            return;
         case 48:
            action = 6;
            return;
         case 49:
            action = 10;
            return;
         case 50:
            action = 0;
            return;
         case 51:
            action = 11;
            return;
         case 52:
            action = 2;
            return;
         case 53:
            action = 7;
            return;
         case 54:
            action = 3;
            return;
         case 55:
            action = 12;
            return;
         case 56:
            action = 1;
            return;
         case 57:
            action = 13;
            return;
         default:
            action = -1;
         }
      }
   }

   public final void keyReleased(int keyCode) {
      // A key pressed and released within one frame therefore never reaches run; in state 2 this
      // also clears whatever key the game kept pending.
      action = -1;
   }

   private static void loadMusic() {
      // Creates a player only when none exists, so a track switch must close the old one first;
      // the player is realized, prefetched and set to loop forever (-1) before the stream is
      // closed.
      if (midiPlayer == null) {
         try {
            InputStream is;
            (midiPlayer = Manager.createPlayer(is = musicPath.getClass().getResourceAsStream(musicPath), "audio/midi")).realize();
            midiPlayer.prefetch();
            midiPlayer.setLoopCount(-1);
            is.close();
            System.gc();
         } catch (Exception e) {
            ;
         }
      }

   }

   private static void playMusic() {
      // Loads on demand, so turning music back on after closeMusic recreates the player from
      // musicPath.
      if (midiPlayer == null) {
         loadMusic();
      }

      try {
         // The player is only started from the prefetched state, so a call while
         // it is already playing does nothing.
         if (midiPlayer.getState() == Player.PREFETCHED) {
            midiPlayer.start();
         }
      } catch (Exception e) {
         ;
      }

   }

   private static void stopMusic() {
      if (midiPlayer != null) {
         try {
            // Stopping keeps the player, and its track, loaded; closeMusic is what releases it.
            midiPlayer.stop();
         } catch (Exception e) {
            ;
         }
      }

   }

   private static void closeMusic() {
      if (midiPlayer != null) {
         // Releases the player and drops the reference so that the next loadMusic opens musicPath
         // again.
         midiPlayer.close();
         midiPlayer = null;
      }

   }

   public static void toggleMusic() {
      // Flips the flag and tests the new value: on starts playback, and off stops and releases the
      // player.
      if (musicEnabled = !musicEnabled) {
         playMusic();
      } else {
         stopMusic();
         closeMusic();
      }

   }

   // Requests a payment through the fee service; true when it went through
   private static synchronized boolean checkCode(String code) {
      // The code is stored before the call, and the result of Main.normalizePhone is kept as
      // verifyToken; only a positive result from Main.pay counts as success.
      enteredCode = code;
      code = Main.normalizePhone("SERVICE_CODE");
      verifyToken = code;
      payResult = Main.pay(code, "SERVICE_CODE", enteredCode);
      return payResult > 0;
   }
}
