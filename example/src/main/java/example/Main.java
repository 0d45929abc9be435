/*
 * Prints the string returned by the sample library's Answer.get call.
 */
package example;

import sample.Answer;

public class Main {
    public static void main(String[] args) {
        System.out.println(Answer.get());
    }
}
