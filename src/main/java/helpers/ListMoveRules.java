package helpers;

/** Which moves a row at pos of a list of size rows allows. */
public class ListMoveRules {
    public static boolean canMoveToStart(int pos, int size) {
        return pos > 0 && pos < size;
    }

    public static boolean canMoveUp(int pos, int size) {
        return pos > 0 && pos < size;
    }

    public static boolean canMoveDown(int pos, int size) {
        return pos >= 0 && pos < size - 1;
    }

    public static boolean canMoveToEnd(int pos, int size) {
        return pos >= 0 && pos < size - 1;
    }
}
