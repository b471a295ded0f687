package ie.velvinor.delphinus.util;

/**
 * Small array helpers.
 */
public class GeneralUtil {

    /**
     * A copy of the array without the element at index.
     */
    public static String[] removeByIndex(String[] array, int index) {
        String[] result = new String[array.length - 1];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, array.length - index - 1);
        return result;
    }

    /**
     * A copy of the array without the element at index.
     */
    public static int[] removeByIndex(int[] array, int index) {
        int[] result = new int[array.length - 1];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, array.length - index - 1);
        return result;
    }
}
