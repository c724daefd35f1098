/*
 * Shows help as two tabs that each fill the same pair of lists with titles and screenshot icons.
 * Tapping an icon opens a full-size screenshot over the page. Tab clicks recolour the tab labels
 * and call showSection, which builds new HelpSectionAdapter instances from matching title and
 * image arrays. The screenshot overlay is inflated once. Showing it adds it to the frame layout,
 * hides the main layout and sets imageShown; tapping the overlay or pressing back reverses all
 * three.
 */
package com.vallevio.athanasios.CryptoChat;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.vallevio.athanasios.CryptoChat.actionbar.SimpleActionBar;

public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        // Create help titles
        titles1 = new String[] { getResources().getString(R.string.help1),
                getResources().getString(R.string.help2),
                getResources().getString(R.string.help99),
                getResources().getString(R.string.help100),
                getResources().getString(R.string.help101) };
        // showSection pairs each title array with an image array of the same length, because the
        // adapter looks up images by row position. titles1 and titles2 have five entries to match
        // sectionImages1 and sectionImages2; sectionTitles1 and sectionTitles2 have three to match
        // sectionImages3 and sectionImages4.
        titles2 = new String[] { getResources().getString(R.string.help3),
                getResources().getString(R.string.help4),
                getResources().getString(R.string.help99),
                getResources().getString(R.string.help100),
                getResources().getString(R.string.help101) };
        sectionTitles1 = new String[] { getResources().getString(R.string.help5),
                getResources().getString(R.string.help6),
                getResources().getString(R.string.help102) };
        sectionTitles2 = new String[] { getResources().getString(R.string.help7),
                getResources().getString(R.string.help102),
                getResources().getString(R.string.help8) };

        // Create the screenshot links
        this.sectionImages1 = new int[] { R.drawable.helps1, R.drawable.helps2, R.drawable.helps3,
                R.drawable.helps7, R.drawable.helps8 };
        this.sectionImages2 = new int[] { R.drawable.helps4, R.drawable.helps5, R.drawable.helps6,
                R.drawable.helps7, R.drawable.helps8 };
        this.sectionImages3 = new int[] { R.drawable.helpr1, R.drawable.helpr2, R.drawable.helpr3 };
        this.sectionImages4 = new int[] { R.drawable.helpr4, R.drawable.helpr5, R.drawable.helpr6 };

        // Set layout
        this.setContentView(R.layout.activity_help);

        // Get the frame layout
        this.frameLayout = (FrameLayout) findViewById(R.id.fl);

        // Get the linear layout
        this.linearLayout = (LinearLayout) findViewById(R.id.linear0);

        // Get the clickable Text
        this.tabOne = (TextView) findViewById(R.id.textView);
        // This listener also uses tabTwo, which is assigned a few lines later; that works because
        // clicks only arrive after onCreate has returned.
        this.tabOne.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The tapped tab gets the highlight colour and the other tab the plain one; the
                // second tab's handler mirrors this.
                HelpActivity.this.tabOne.setTextColor(Color.parseColor("#aa4444"));
                HelpActivity.this.tabTwo.setTextColor(Color.parseColor("#444444"));

                // Show section
                HelpActivity.this.showSection(true);
            }
        });

        // Get the clickable Text
        this.tabTwo = (TextView) findViewById(R.id.textView2);
        this.tabTwo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                HelpActivity.this.tabOne.setTextColor(Color.parseColor("#444444"));
                HelpActivity.this.tabTwo.setTextColor(Color.parseColor("#aa4444"));

                // Show section
                HelpActivity.this.showSection(false);
            }
        });

        // Get layouts
        this.listView1 = (ListView) findViewById(R.id.list);
        this.listView2 = (ListView) findViewById(R.id.list2);

        // Get the layout
        this.overlayView = getLayoutInflater().inflate(R.layout.ontop_help, this.frameLayout, false);

        // Get the overlay image
        this.overlayImage = (ImageView) this.overlayView.findViewById(R.id.imageView);

        // Close the overlay on click
        this.overlayView.setOnClickListener(new View.OnClickListener() {

            // Dismissing the overlay undoes all three changes made when it was shown. imageShown
            // has to stay in step, because onBackPressed uses it to choose between closing the
            // overlay and finishing.
            @Override
            public void onClick(final View v) {
                HelpActivity.this.frameLayout.removeView(HelpActivity.this.overlayView);
                HelpActivity.this.linearLayout.setVisibility(View.VISIBLE);
                HelpActivity.this.imageShown = false;
            }
        });

        // Show section
        this.showSection(true);

        // Set the title bar
        this.actionBarHelper = new SimpleActionBar(this);
        this.actionBarHelper.setTitle("Help");
        this.actionBarHelper.showActionBar();
    }

    /**
     * Draws each help row as a title plus a fixed icon; tapping the icon shows the screenshot at
     * the same index in images.
     */
    public class HelpSectionAdapter extends ArrayAdapter<String> {
        private Context context;
        private final String[] titles;
        private final int[] images;
        private ImageView imageView;
        private TextView titleView;

        public HelpSectionAdapter(final Context context, final int resource, final String[] titles,
                                  final int[] images) {
            super(context, resource, titles);
            this.context = context;
            this.titles = titles;
            this.images = images;
        }

        @Override
        public int getCount() {
            // The count comes from titles, so images needs at least as many entries for every
            // row's icon to have a screenshot.
            return this.titles.length;
        }

        @Override
        public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
            return getView(position, convertView, parent);
        }

        /**
         * Inflates a new row on every call without using convertView; the titleView and imageView
         * fields only hold the latest row's views.
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View result = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.custom_help_row, parent, false);

            // Get the title
            this.titleView = (TextView) result.findViewById(R.id.textView);

            // Get the image
            this.imageView = (ImageView) result.findViewById(R.id.imageView);

            // Set the list item title
            this.titleView.setText(this.titles[position]);

            // Set the image
            this.imageView.setImageResource(R.drawable.image_file);
            // The listener captures position, so each icon opens its own row's screenshot. While
            // overlayView is attached, linearLayout is hidden and its icons cannot be tapped;
            // adding a view that already has a parent would throw.
            this.imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    HelpActivity.this.frameLayout.addView(HelpActivity.this.overlayView);
                    HelpActivity.this.overlayImage.setImageResource(HelpSectionAdapter.this.images[position]);
                    HelpActivity.this.linearLayout.setVisibility(View.INVISIBLE);
                    HelpActivity.this.imageShown = true;
                }
            });

            return result;
        }
    }

    /**
     * Back first closes an open screenshot, and only finishes the activity when none is shown.
     */
    @Override
    public void onBackPressed() {
        if (this.imageShown) {

            // Remove image
            this.frameLayout.removeView(this.overlayView);
            this.linearLayout.setVisibility(View.VISIBLE);
            this.imageShown = false;

        } else {

            // Default behavior
            finish();
        }
    }

    // --------------------------------------------------------------------------------------------
    // Show sections
    // --------------------------------------------------------------------------------------------
    private void showSection(final boolean firstTab) {
        // Set adaptor
        if (firstTab) {
            // First tab: titles1 with sectionImages1 in the top list and titles2 with
            // sectionImages2 in the bottom one. The second tab uses the two section title arrays
            // with sectionImages3 and sectionImages4.
            this.adapter1 = new HelpSectionAdapter(this, R.layout.custom_help_row, this.titles1, this.sectionImages1);
            this.listView1.setAdapter(this.adapter1);
            this.adapter2 = new HelpSectionAdapter(this, R.layout.custom_help_row, this.titles2, this.sectionImages2);
            this.listView2.setAdapter(this.adapter2);

        } else {

            // Show help
            this.adapter1 = new HelpSectionAdapter(this, R.layout.custom_help_row, this.sectionTitles1, this.sectionImages3);
            this.listView1.setAdapter(this.adapter1);
            this.adapter2 = new HelpSectionAdapter(this, R.layout.custom_help_row, this.sectionTitles2, this.sectionImages4);
            this.listView2.setAdapter(this.adapter2);
        }
    }

    // --------------------------------------------------------------------------------------------
    // Private
    // --------------------------------------------------------------------------------------------
    // Group 1
    private String[] sectionTitles1;
    private String[] titles1;
    private int[] sectionImages1;
    private int[] sectionImages3;
    private HelpSectionAdapter adapter1;
    private ListView listView1;

    // Group 2
    private String[] sectionTitles2;
    private String[] titles2;
    private int[] sectionImages2;
    private int[] sectionImages4;
    private HelpSectionAdapter adapter2;
    private ListView listView2;
    private TextView tabOne;
    private TextView tabTwo;
    private FrameLayout frameLayout;
    private ImageView overlayImage;
    private LinearLayout linearLayout;
    private View overlayView;
    /**
     * True exactly while overlayView is attached to frameLayout; it is set and cleared alongside
     * the add and remove calls.
     */
    private boolean imageShown;

    // Action bar
    private SimpleActionBar actionBarHelper;

} // HelpActivity
