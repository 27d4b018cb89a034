/*
 * Collects a fixed set of Android resource ids into one public static int array that other code
 * can read by index.
 */
package flipboard.util;

import flipboard.app.R;

public final class DrawableIds {

    /**
     * The array is public, static and not final, so any code can replace it or change its
     * elements; the last four entries are integer literals rather than R references.
     */
    public static int[] drawableIds = {R.drawable.action_acknowledge_grey, R.drawable.action_acknowledge_white, R.drawable.action_eyeball_grey, R.drawable.action_eyeball_white, R.drawable.action_heart_grey, R.drawable.action_heart_white, R.drawable.action_human_grey, R.drawable.action_human_white, R.drawable.action_sad_grey, R.drawable.action_sad_white, R.drawable.action_wtf_grey, R.drawable.action_wtf_white, R.drawable.comment_share_grey, R.drawable.comment_share_white, R.drawable.comments_grey, R.drawable.comments_white, R.drawable.header_button_back_aqua, R.drawable.header_button_magazine_candy, R.drawable.source_attribution, 2130903158, 2131427556, 2130903376, 2130903488};

}
