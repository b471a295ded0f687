package ie.velvinor.delphinus.activity;

import android.widget.RadioButton;

/**
 * A presenter that owns a map and switches its type when the map type buttons are pressed.
 */
public interface IMapTypePresenter {

    void switchMapType(int mapType);

    void setMapTypeButtons(RadioButton leftMostTypeBtn, RadioButton rightMostTypeBtn);
}
