/*
 * Shows six category buttons, each of which opens the nearby-facility map screen for one category,
 * passing that category's id and name from resource arrays. A tap swaps the button to its pressed
 * image and shows a progress dialog, then starts the map screen for a result with request code 0.
 * When that screen returns, onActivityResult restores all six normal images, and onPause dismisses
 * the dialog once this screen is covered.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class ShisetuActivity extends Activity {

    private ProgressDialog progressDialog_;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locked to portrait before the layout is set.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.shisetu_view);

        // Declared final so the click listeners below can refer to these views.
        final ImageView traffic = (ImageView)findViewById(R.id.traffic);
        final ImageView food = (ImageView)findViewById(R.id.food);
        final ImageView finance = (ImageView)findViewById(R.id.finance);
        final ImageView convenience = (ImageView)findViewById(R.id.convenience);
        final ImageView sightseeing = (ImageView)findViewById(R.id.sightseeing);
        final ImageView hotel = (ImageView)findViewById(R.id.hotel);

        // 設定を読み込み
        final int[] categoryIds = getResources().getIntArray(R.array.categoryIds);
        // Both arrays must hold at least six entries in the order food, traffic, convenience,
        // sightseeing, finance, hotel, because the listeners index them 0 to 5 in that order. A
        // shorter array throws ArrayIndexOutOfBoundsException when the matching button is tapped,
        // and a different order sends the wrong category.
        final String[] categoryNames = getResources().getStringArray(R.array.categoryNames);

        food.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The pressed image stays until onActivityResult resets it.
            	food.setImageResource(R.drawable.wn_button_food_tap);
            	showProgress();

            	Intent intent = new Intent(ShisetuActivity.this, ShuhenMapActivity.class);
            	// Index 0 pairs the food button with the first id and name in the arrays.
            	intent.putExtra("category", categoryIds[0]);
            	intent.putExtra("categoryName", categoryNames[0]);
            	// Request code 0 is the value onActivityResult checks before resetting the
            	// buttons.
            	startActivityForResult(intent, 0);
            }
        });
        traffic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	traffic.setImageResource(R.drawable.wn_button_traffic_tap);
            	showProgress();

            	Intent intent = new Intent(ShisetuActivity.this, ShuhenMapActivity.class);
            	intent.putExtra("category", categoryIds[1]);
            	intent.putExtra("categoryName", categoryNames[1]);
            	startActivityForResult(intent, 0);
            }
        });
        convenience.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	convenience.setImageResource(R.drawable.wn_button_convenience_tap);
            	showProgress();

            	Intent intent = new Intent(ShisetuActivity.this, ShuhenMapActivity.class);
            	intent.putExtra("category", categoryIds[2]);
            	intent.putExtra("categoryName", categoryNames[2]);
            	startActivityForResult(intent, 0);
            }
        });
        sightseeing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	sightseeing.setImageResource(R.drawable.wn_button_sightseeing_tap);
            	showProgress();

            	Intent intent = new Intent(ShisetuActivity.this, ShuhenMapActivity.class);
            	intent.putExtra("category", categoryIds[3]);
            	intent.putExtra("categoryName", categoryNames[3]);
            	startActivityForResult(intent, 0);
            }
        });
        finance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	finance.setImageResource(R.drawable.wn_button_finance_tap);
            	showProgress();

            	Intent intent = new Intent(ShisetuActivity.this, ShuhenMapActivity.class);
            	intent.putExtra("category", categoryIds[4]);
            	intent.putExtra("categoryName", categoryNames[4]);
            	startActivityForResult(intent, 0);
            }
        });
        hotel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	hotel.setImageResource(R.drawable.wn_button_hotel_tap);
            	showProgress();

            	Intent intent = new Intent(ShisetuActivity.this, ShuhenMapActivity.class);
            	intent.putExtra("category", categoryIds[5]);
            	intent.putExtra("categoryName", categoryNames[5]);
            	startActivityForResult(intent, 0);
            }
        });
	}

    /**
     * Views are looked up again here rather than kept from onCreate. All six are reset, not just
     * the tapped one, so this method need not know which button was pressed; any other request
     * code leaves the images unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
         ImageView traffic = (ImageView)findViewById(R.id.traffic);
         ImageView food = (ImageView)findViewById(R.id.food);
         ImageView finance = (ImageView)findViewById(R.id.finance);
         ImageView convenience = (ImageView)findViewById(R.id.convenience);
         ImageView sightseeing = (ImageView)findViewById(R.id.sightseeing);
         ImageView hotel = (ImageView)findViewById(R.id.hotel);

    	if(requestCode==0){
    		food.setImageResource(R.drawable.wn_button_food);
    		traffic.setImageResource(R.drawable.wn_button_traffic);
    		convenience.setImageResource(R.drawable.wn_button_convenience);
    		sightseeing.setImageResource(R.drawable.wn_button_sightseeing);
    		finance.setImageResource(R.drawable.wn_button_finance);
    		hotel.setImageResource(R.drawable.wn_button_hotel);
    	}
    }

	/**
	 * Each call creates a new dialog, and the field keeps only the latest one, which onPause
	 * dismisses; an earlier one still shown is dismissed first.
	 */
	private void showProgress(){
		if (progressDialog_ != null) {
			progressDialog_.dismiss();
		}
		progressDialog_ = new ProgressDialog(this);
		progressDialog_.setMessage(getString(R.string.preparingMap));
		//シンプルな円形
		progressDialog_.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog_.show();
	}

	 @Override
	    protected void onPause() {
	        // The map screen covering this one triggers onPause, so the dialog from showProgress
	        // is gone when the user comes back.
	        if (progressDialog_ != null) {
	            progressDialog_.dismiss();
	        }

	        super.onPause();
	    }

}
