// Stand-in for the operator's billing library (not the vendor's code). It always answers
// unpaid (0); only a test may set `answer` to make pay() succeed.
package feeapi;

public class Main {
   // what pay() returns; > 0 means paid. Only tests change it.
   public static int answer = 0;

   public static String normalizePhone(String s) {
      return s == null ? null : s.trim();
   }

   public static int pay(String a, String b, String c) {
      return answer;
   }
}
