/*
 * Computes a five-digit code from a string by running a small postfix program over its characters.
 * Values go onto one int stack: numbers, the character index i, the character code c, and key,
 * which is the result for the previous character. Operators pop their operands and push a result.
 * Whatever is on top when the program ends becomes key for the next character and, after the last
 * character, the result.
 */
package com.welbevel.game.bubbledrop;

final class Evaluator {
  // Runs a space-separated postfix program once per input character and
  // returns the final result as a zero-padded decimal string.
  public static String evaluate(String input, String prog) {
    // Holds at most 100 values. sp is not reset between characters, so values left below the top
    // carry over, and a program that pops more than it pushed throws
    // ArrayIndexOutOfBoundsException.
    int[] stack = new int[100];
    int sp = 0;
    int acc = 0;
    int inpLength = input.length();
    // Inputs over 10 characters are cut to their first five and last five, so "ABCDEFGHIJKL"
    // becomes "ABCDEHIJKL".
    if (inpLength > 10) {
      String partHalf1 = input.substring(0, 5);
      String partHalf2 = input.substring(inpLength - 5);
      input = partHalf1 + partHalf2;
    }
    for (int i = 0; i < input.length(); i++ ) {
      char ch = input.charAt(i);
      // The trailing space makes every token, the last included, end at a space. Repeated spaces
      // produce empty tokens, which fail to parse and make the result "0".
      for (String rest = prog.trim() + " ",
           k = "",
           ops = ",+,-,*,/,%,^,==,!=,>=,<=,&&,||,&,|,<<,>>,";
           rest.length() > 0; ) {
        int delim = rest.indexOf(" ");
        if (delim < 0) {
          delim = rest.length();
        }
        k = rest.substring(0, delim);
        rest = rest.substring(delim + 1);
        int nextacc = 0;
        // Operand order is reversed from usual postfix because n1 is the top value: "3 5 -"
        // computes 5 - 3 = 2, and "8 2 /" computes 2 / 8 = 0. A division or remainder whose top
        // operand is zero throws ArithmeticException.
        if (ops.indexOf("," + k + ",") >= 0) {
          int n1 = stack[--sp];
          int n2 = stack[--sp];

          if (k.equals("+")) {
            nextacc = n1 + n2;
          } else if (k.equals("-")) {
            nextacc = n1 - n2;
          } else if (k.equals("*")) {
            nextacc = n1 * n2;
          } else if (k.equals("/")) {
            nextacc = n1 / n2;
          } else if (k.equals("%")) {
            nextacc = n1 % n2;
          } else {
            if (k.equals("==")) {
              nextacc = (n1 == n2) ? 1 : 0;
            } else if (k.equals("!=")) {
              nextacc = (n1 != n2) ? 1 : 0;
            } else if (k.equals(">=")) {
              nextacc = (n1 >= n2) ? 1 : 0;
            } else if (k.equals("<=")) {
              nextacc = (n1 <= n2) ? 1 : 0;
            } else if (k.equals("&&")) {
              nextacc = (n1 != 0 && n2 != 0) ? 1 : 0;
            } else if (k.equals("||")) {
              nextacc = (n1 == 0 && n2 == 0) ? 0 : 1;
            } else if (k.equals("&")) {
              nextacc = n1 & n2;
            } else if (k.equals("|")) {
              nextacc = n1 | n2;
            } else if (k.equals("<<")) {
              nextacc = n1 << n2;
            } else if (k.equals(">>")) {
              nextacc = n1 >> n2;
            }
          }
          stack[sp++] = nextacc;
        } else if (",!,~,".indexOf("," + k + ",") >= 0) {
          int n1 = stack[--sp];
          if (k.equals("!")) {
            nextacc = (n1 != 0) ? 0 : 1;
          } else if (k.equals("~")) {
            nextacc = ~n1;
          }
          stack[sp++] = nextacc;
        } else {
          // Any other token is an operand. An unknown word such as "x" fails Integer.parseInt and
          // ends the whole evaluation with "0".
          if (k.equals("i")) {
            nextacc = i;
          } else if (k.equals("c")) {
            nextacc = ch;
          } else if (k.equals("key")) {
            nextacc = acc;
          } else {
            try {
              nextacc = Integer.parseInt(k);
            } catch (Exception e) {
              return "0";
            }
            ;
          }
          stack[sp++] = nextacc;
        }
      }

      // Example with program "c key +" on "AB": 'A' gives 65 + 0 = 65, then 'B' gives 66 + 65 =
      // 131. An empty input skips the loop and yields "00000".
      acc = stack[--sp];
    }

    String output = "";
    // Only the low 16 bits are kept, at most 65535, so padding with leading zeros gives exactly
    // five digits: 131 becomes "00131" and -1 becomes "65535".
    for (output = "" + (acc & 0xFFFF);
         output.length() < 5; output = "0" + output) {

    }
    return output;
  }

}
