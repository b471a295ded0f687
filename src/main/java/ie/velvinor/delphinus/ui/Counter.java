/*
 * Keeps an integer counter in a TextView, stepped up and down by two button views. The text itself
 * is the only stored value: the constructor seeds it, and each click listener re-parses it before
 * writing the new number back. Every click first logs a "Pressed" event under the given event name
 * and screen name. Decrements stop at the minimum, but increments have no upper bound.
 */
package ie.velvinor.delphinus.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import ie.velvinor.safetrx.flurry.FlurryAgentUtils;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

public class Counter {
    /**
     * The field and the listeners' theDisplay parameter are the same view, so getValue reads what
     * the buttons write.
     */
    private TextView display;
    private Context context;
    private String flurryScreen;
    private String flurryIncrementButton;
    private String flurryDecrementButton;
    private int minimum;

    public Counter(Context context, int minimum, TextView display, View incrementButton, View decrementButton, int initialValue, String flurryScreen, String flurryIncrementButton, String flurryDecrementButton) {
        this.context = context;
        this.flurryScreen = flurryScreen;
        this.flurryIncrementButton = flurryIncrementButton;
        this.flurryDecrementButton = flurryDecrementButton;
        this.minimum = minimum;
        this.display = display;

        // The display is seeded before the listeners are attached, so the first click already
        // finds digit text unless something else changes the view.
        initDisplay(initialValue, display);

        initIncrementListener(incrementButton, display);
        initDecrementListener(decrementButton, display);
    }

    /**
     * Keeps existing digit text and writes initialValue only when the text is empty or isn't all digits. A
     * leading minus sign fails the digit check, so negative text counts as non-numeric.
     */
    private void initDisplay(int value, TextView textView) {
        if(TextUtils.isEmpty(display.getText()) || !TextUtils.isDigitsOnly(display.getText()))
            textView.setText(String.valueOf(value));
    }

    private void initIncrementListener(View incrementButton, final TextView theDisplay) {
        incrementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgentUtils.logEvent(context, flurryIncrementButton,
                        ImmutableMap.<String, String>builder()
                                .put("Action", "Pressed")
                                .put("CurrentScreen", flurryScreen)
                                .build());
                int value;
                CharSequence text = theDisplay.getText();
                // Text that is empty or not all digits counts as the minimum, so with minimum 1 a
                // click on blank text shows 2.
                if (!TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text))
                {
                    value = Integer.valueOf(text.toString());
                }
                else
                {
                    value = minimum;
                }
                value++;
                theDisplay.setText(String.valueOf(value));
            }
        });
    }

    private void initDecrementListener(View decrementButton, final TextView theDisplay) {
        decrementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgentUtils.logEvent(context, flurryDecrementButton,
                        ImmutableMap.<String, String>builder()
                                .put("Action", "Pressed")
                                .put("CurrentScreen", flurryScreen)
                                .build());
                int value;
                CharSequence text = theDisplay.getText();
                if (!TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text))
                {
                    value = Integer.valueOf(text.toString());
                    // With minimum 1, text "1" stays "1", while "5" becomes "4"; text already
                    // below the minimum, such as "0", is written back unchanged.
                    if(value > minimum)
                        value--;
                }
                else
                {
                    // Text that isn't a number is reset to the minimum without being decremented.
                    value = minimum;
                }
                theDisplay.setText(String.valueOf(value));
            }
        });
    }

    public int getValue() {
        // Integer.valueOf throws NumberFormatException when the text doesn't parse as an int, for
        // example when it is empty or has a minus sign written by code outside the listeners.
        return Integer.valueOf(display.getText().toString());
    }
}
