package ie.velvinor.delphinus.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import safetrx.R;

/**
 * Row of images showing which page is currently selected.
 */
public class PageIndicator extends LinearLayout {

    /**
     * Used when the pageCount attribute is absent; a count of zero or less adds no icons.
     */
    private static final int DEFAULT_PAGE_COUNT = 2;
    private static final int DEFAULT_PAGE_INDEX = 0;
	private static final int DEFAULT_PADDING = 4;
	private static final int DEFAULT_SELECTED_IMAGE = R.drawable.pageind_full;
    private static final int DEFAULT_UNSELECTED_IMAGE = R.drawable.pageind_empty;

    private int pageCount = DEFAULT_PAGE_COUNT;
    private int currentIndex = DEFAULT_PAGE_INDEX;
    /**
     * -1 marks "not set". Any negative value left after reading attributes falls back to
     * DEFAULT_PADDING dp, converted to pixels.
     */
    private int padding = -1;

    private Drawable selectedImage;
    private Drawable unselectedImage;
    private List<ImageView> imageViewList;

    /**
     * Constructor
     * 
     * @param context
     * @param attrs
     */
    public PageIndicator(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Must run before initLayout, which reads pageCount, currentIndex, both images and
        // padding.
        initAttributes(context, attrs);
        initLayout(context);
    }
    
    /**
     * Initializes values via the attribute set.
     * 
     * @param context
     * @param attrs
     */
    private void initAttributes(final Context context, final AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PageIndicator);
		for (int i = 0; i < typedArray.getIndexCount(); i++) {
			int attr = typedArray.getIndex(i);
			if (attr == R.styleable.PageIndicator_pageCount) {
				pageCount = typedArray.getInt(attr, DEFAULT_PAGE_COUNT);
			} else if (attr == R.styleable.PageIndicator_currentIndex) {
	            currentIndex = typedArray.getInt(attr, DEFAULT_PAGE_INDEX);
			} else if (attr == R.styleable.PageIndicator_selectedImage) {
				selectedImage = typedArray.getDrawable(attr);
			} else if (attr == R.styleable.PageIndicator_unselectedImage) {
				unselectedImage = typedArray.getDrawable(attr);
			} else if (attr == R.styleable.PageIndicator_padding) {
	            padding = typedArray.getDimensionPixelSize(attr, DEFAULT_PADDING);
			}
        }
        
        if (selectedImage == null) {
			selectedImage = context.getResources().getDrawable(
					DEFAULT_SELECTED_IMAGE);
        }
        
        if (unselectedImage == null) {
			unselectedImage = context.getResources().getDrawable(
					DEFAULT_UNSELECTED_IMAGE);
        }
        
        if (padding < 0) {
        	padding = (int) (DEFAULT_PADDING * context.getResources().getDisplayMetrics().density + 0.5f);
        }
        
        // The TypedArray must not be read after it is recycled.
        typedArray.recycle();
    }
    
    private void initLayout(final Context context) {
        // Create collection if needed.
        if (imageViewList == null) {
            imageViewList = new ArrayList<ImageView>(pageCount);
        }
        
        // Calculate padding.
        // padding is already in pixels. Every icon gets half of it on all sides, so two
        // neighbours together leave about the full padding between them. Example: padding 8 px
        // gives 4 px per side and an 8 px gap.
        int paddingCalculated = padding / 2;
        
        // Add the chosen number of icons.
        for (int i = 0; i < pageCount; i++) {
            ImageView newImageView = new ImageView(context);
			// If currentIndex is outside 0..pageCount-1, no icon is drawn as selected.
			if (i == currentIndex) {
				newImageView.setBackgroundDrawable(selectedImage);
            } else {
            	newImageView.setBackgroundDrawable(unselectedImage);
            }
            newImageView.setAdjustViewBounds(true);
            LayoutParams imageViewLayoutParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            imageViewLayoutParams.setMargins(paddingCalculated, paddingCalculated, paddingCalculated,
                    paddingCalculated);
            newImageView.setLayoutParams(imageViewLayoutParams);
            addView(newImageView);
            imageViewList.add(newImageView);
        }
    }

    /**
     * Move indicator along to next selected image;
     */
    public void next() {
        if (hasNext()) {
            setIndex(currentIndex + 1);
        }
    }

    /**
     * Move indicator along to previous image;
     */
    public void previous() {
        if (hasPrevious()) {
            setIndex(currentIndex - 1);
        }
    }

    /**
     * @return true if next image is available
     */
    public boolean hasNext() {
        return (currentIndex + 1 < pageCount);
    }
    
    /**
     * @return true if previous image is available
     */
    public boolean hasPrevious() {
        return (currentIndex > 0);
    }

    /**
     * Set index of selected image.
     * 
     * @param index
     */
    private void setIndex(final int index) {
        // Out-of-range indexes are ignored silently.
        if (index >= 0 && index < pageCount) {
            // Must run before currentIndex changes, because it uses the old index to unselect the
            // previous icon.
            setSelectedPageIndex(index);
            currentIndex = index;
        }
    }

    /**
     * Change the selected image but do not modify currentIndex.
     * 
     * @param index
     */
    private void setSelectedPageIndex(final int index) {
        // Selecting the already selected index changes nothing.
        if (index != currentIndex) {
            imageViewList.get(currentIndex).setBackgroundDrawable(unselectedImage);
            imageViewList.get(index).setBackgroundDrawable(selectedImage);
        }
    }

}
