// Sample library that stubs/setup.sh serves from the stand-in git host.

package sample;

public class Answer {
    public static String get() {
        return "The answer is 42.";
    }
}
