/*
 * Edits one star record's description. The launching intent supplies the insert date, the star
 * type, the description and whether Back may cancel. On save, the activity returns RESULT_OK
 * carrying the date and star type unchanged along with the edited text. Unless Back is enabled it
 * does nothing, which leaves save as the only way out.
 */
package sydalix.michele.yesno.star.edit;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;

import sydalix.michele.yesno.R;

public class StarTableRowActivity extends Activity {
	private EditText descriptionInput;
	private ImageButton saveButton;
	/**
	 * These defaults remain only when the intent carries no extras at all.
	 */
	private String insertDate = "2014-01-01";
	private String starType = "yn_star_50_small";
	private String description = "PLEASE INSERT SOME TEXT HERE";
	private boolean backEnabled = false;

	@Override
	public void onBackPressed() {
		Intent i = new Intent();
		// When back is not enabled, Back is ignored and the activity stays open.
		if(backEnabled) {
			setResult(RESULT_CANCELED, i);
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.star_edit);
		
		descriptionInput = (EditText) findViewById(R.id.txtEditRecord);
		saveButton = (ImageButton) findViewById(R.id.cmdSave);
		saveButton.setOnClickListener(saveListener);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			extras.getInt("requestCode");
			insertDate = extras.getString("insertDate");
			starType = extras.getString("starType");
			// If extras are present, "description" must be among them, because its length is read
			// later to place the cursor.
			description = extras.getString("description");
			// getBoolean returns false when the key is absent, so Back stays disabled.
			backEnabled = extras.getBoolean("backEnabled");
			
			descriptionInput.setText(description);
			
			// place the cursor at the end of the text once the view is laid out
			descriptionInput.post(new Runnable() {
				  @Override
				  public void run() {
					  descriptionInput.setSelection( description.length());
				  }
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit, menu);
		return true;
	}

	View.OnClickListener saveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The text is read when Save is clicked, so the result holds whatever the user typed
			// up to that moment.
			description = descriptionInput.getText().toString();
			Intent i = new Intent();
			// The date and star type go back exactly as received, so the caller receives the same
			// values alongside the new description.
			i.putExtra("insertDate", insertDate);
			i.putExtra("starType", starType);
			i.putExtra("description", description);
			setResult(RESULT_OK, i);
			finish();
		}
	};
}
