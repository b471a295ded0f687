/*
 * Pairs purchased and free credit items, with equality and hashing based on both.
 */
package ie.velvinor.delphinus.domain;

public class Credit {
    private CreditItem purchased;
    private CreditItem free;

    public Credit(CreditItem purchased, CreditItem free) {
        this.purchased = purchased;
        this.free = free;
    }

    public CreditItem getPurchased() {
        return purchased;
    }

    public void setPurchased(CreditItem purchased) {
        this.purchased = purchased;
    }

    public CreditItem getFree() {
        return free;
    }

    public void setFree(CreditItem free) {
        this.free = free;
    }

    /**
     * Equal only when the other object is exactly a Credit whose free and purchased items are both
     * equal; free and purchased must be non-null here and in hashCode, or a NullPointerException
     * is thrown.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Credit credit = (Credit) o;

        if (!free.equals(credit.free)) return false;
        return purchased.equals(credit.purchased);

    }

    @Override
    public int hashCode() {
        int result = purchased.hashCode();
        result = 31 * result + free.hashCode();
        return result;
    }
}
