package ie.velvinor.delphinus.domain;

/**
 * A checklist item the user added to a category, with its checked state.
 */
public class CustomChecklistItem {

    private String name;
    private boolean checked;

    public CustomChecklistItem() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
