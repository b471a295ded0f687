/*
 * Four gender options, each tied to a fixed integer index. getIndex and byIndex convert between an
 * option and its stored number.
 */
package ie.velvinor.safetrx.model;

public enum GenderEnum {

    MALE(0), FEMALE(1), DECLINE(2), SELF_IDENTIFY(3);

    private final int index;

    GenderEnum(int index) {
        this.index = index;
    }

    /**
     * Scans every value in declaration order. An index with no match, such as 4 or -1, returns
     * null.
     */
    public static GenderEnum byIndex(int index) {

        GenderEnum genderEnum = null;
        GenderEnum[] genderList = GenderEnum.values();

        for (int i=0;i<genderList.length;i++) {
            if (genderList[i].getIndex() == index) {
                genderEnum = genderList[i];
            }
        }
        return genderEnum;
    }

    public int getIndex() {
        return index;
    }
}
