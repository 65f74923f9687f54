/*
 * Runs a one-off sync that carries a legacy user's data forward, shows its progress and hands the
 * outcome back to the calling activity through setResult. onCreate first checks registration and
 * network and returns an error result at once if either is missing. Otherwise it starts a full
 * sync on an AsyncTask whose SyncManager listener callbacks are posted to the UI thread to move a
 * progress bar and status text. When a full pass ends with workouts still stored locally, one
 * repair pass runs; workouts left after that mark the result as having errors. Shared flags decide
 * whether back asks to abort or returns success, whether a finished sync still updates the screen,
 * and whether the done result carries the error extra.
 */
package com.elvalio.app.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.registration.UserReauthenticationActivity;
import com.elvalio.app.view.AdView;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.network.HttpConnectionManager;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.weblocker.SyncManager;
import com.elvalio.kit.weblocker.SyncStatusObject;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutSummary;

import java.util.ArrayList;

import org.json.JSONObject;

public class MigrationActivity extends Activity 
{
	private static final String TAG = "MyDataSync";

	/**
	 * The value under this key depends on the outcome: the device id on success, but a short
	 * reason string on each error result. Callers should read it together with the result code.
	 */
	private static final String DEVICE_ID_MIGRATION_KEY = "elvalio_3_4_migration_device_id_extra";
	/**
	 * Added as true only by onDone when hasErrors is set, so on a clean sync the extra is absent
	 * rather than false.
	 */
	private static final String SYNC_ERROR_MIGRATION_KEY = "elvalio_3_4_migration_sync_errors_extra";
	
	/**
	 * Replaced with a fresh instance each time a sync starts; the latest one is the one
	 * onConfirmedStopAndContinueLater cancels.
	 */
	private SyncManager syncManager;

	private Button doneButton;
	/**
	 * Set before the repair sync starts and never reset, so every later syncCompleted callback
	 * goes to onSyncRepairCompleted instead of onSyncCompleted.
	 */
	private boolean isSyncRepairTask;
	private AdView adView;
	private Button stopAndContinueLaterButton;
	private ProgressBar progressBar;
	private TextView syncText;
	/**
	 * Callers must compare against these codes rather than RESULT_OK. Success is 0, the same value
	 * as Activity.RESULT_CANCELED, and errors are 1.
	 */
	private static final int MIGRATE_APPLICATION_RESULT_SUCCESS = 0;
	private static final int MIGRATE_APPLICATION_RESULT_ERROR = 1;
	
	/**
	 * syncCompleted switches back/up from asking to abort to returning success. isCancelling stops
	 * a finished sync from updating the screen and keeps the abort dialog from reappearing.
	 * hasErrors feeds the extra in onDone.
	 */
	boolean syncCompleted;
	boolean isCancelling;
	boolean hasErrors;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.migration_activity);
		
		AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(
				getClass().getSimpleName());
		
		// Both early exits put a reason string, not a device id, under the device id key. They
		// finish before any view is looked up, so the view fields stay null on those paths.
		if(!ElvalioAccount.getInstance(this).hasRegistered())
		{
			DebugLog.e(TAG,"legacy app migration requires a logged in application");
    		Toast.makeText(getApplicationContext(), "Migration requires a valid login in the legacy application.", Toast.LENGTH_LONG ).show();
    		
    		Intent i= new Intent();
    		i.putExtra(DEVICE_ID_MIGRATION_KEY, "user not registered in legacy app");
    		setResult(MIGRATE_APPLICATION_RESULT_ERROR, i);
    		finish();
		}
		else
		{
			DebugLog.i(TAG,"legacy app user is logged in and ready for migration.");
			syncText = (TextView)findViewById(R.id.migration_activity_sync_text);
			progressBar = (ProgressBar)findViewById(R.id.migration_activity_progress_bar);
			stopAndContinueLaterButton = (Button)findViewById(R.id.migration_activity_stop_and_continue_later);
			// The stop button is visible while syncing; both completion handlers hide it and show
			// the done button instead.
			stopAndContinueLaterButton.setVisibility(View.VISIBLE);
			doneButton = (Button)findViewById(R.id.migration_activity_done);
			
			adView = (AdView)findViewById(R.id.migration_activity_ad);
			adView.initialize();
			
			// Consume move events on the ad so it does not react to dragging
			adView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					return (event.getAction() == MotionEvent.ACTION_MOVE);
				}
			});
			
			getActionBar().setTitle("Update to 4.x");
			getActionBar().setDisplayHomeAsUpEnabled(true);
			
			// getDrawable returns a plain Drawable, so this cast throws ClassCastException if the
			// resource is not a layer list.
			LayerDrawable bg =
			        (LayerDrawable) getResources()
			                .getDrawable(R.drawable.ui_actionbar_bg);
			getActionBar().setBackgroundDrawable(bg);
			
	        if(HttpConnectionManager.isNetworkAvailable(getApplicationContext()))
	        {        	
	        	DebugLog.i(TAG,"running full sync for migration");
	        	// Starts the sync in the background. onCreate returns while it runs, and the rest
	        	// of the flow is driven by SyncTask callbacks.
	        	fullSync();
	        }
	        else
	        {
        		DebugLog.e(TAG,"legacy app migration requires a network connection");
        		Toast.makeText(getApplicationContext(), "Updating requires Network Access, please check your connection and try again.", Toast.LENGTH_LONG ).show();
        		
        		Intent i= new Intent();
        		i.putExtra(DEVICE_ID_MIGRATION_KEY, "no network connection");
        		setResult(MIGRATE_APPLICATION_RESULT_ERROR, i);
        		finish();
	        }
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Runs on every resume, so returning to this screen logs the page view again.
		AppAnalyticsManager.getInstance().trackPageView("/migration/v3fullsync");
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		// Ends the tracking begun in onCreate. It also runs after the early exits there, since
		// finish still leads to onDestroy.
		AppAnalyticsManager.getInstance().finishTrackingActivity(
				getClass().getSimpleName());
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch(item.getItemId())
	    {
	        case android.R.id.home:
	            // Up behaves exactly like back, so it too asks to abort until the sync has
	            // completed.
	            onBackPressed();
	            return false;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onBackPressed()
	{
		// Until a completion handler sets syncCompleted, back opens the abort dialog instead of
		// leaving. Afterwards it returns success with the device id but without the error extra,
		// even when hasErrors is set.
		if(!syncCompleted)
		{
			onStopAndContinueLater(null);
		}
		else
		{
			Intent i= new Intent();
			i.putExtra(DEVICE_ID_MIGRATION_KEY, ElvalioAccount.getInstance(this).getDeviceId());
			setResult(MIGRATE_APPLICATION_RESULT_SUCCESS, i);
			
			super.onBackPressed();
		}
	}
	
	/**
	 * One instance per sync pass. It drives the SyncManager off the main thread and receives that
	 * manager's step events as its listener.
	 */
	private class SyncTask
		extends AsyncTask<Void,Void,Void>
	    implements SyncManager.SyncStepListener
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			// beginSyncing runs on the AsyncTask's worker thread, so listener calls may come from
			// there. Each call posts its view work with runOnUiThread, since views may only be
			// touched on the main thread. The task's result is null, and the activity learns of
			// the end only through syncCompleted.
			syncManager.beginSyncing(this);
			return null;
		}
		
		@Override
		public void syncStepComplete( final SyncManager.SyncStep syncStep, JSONObject dictionaryResponse )
		{
			runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					switch(syncStep.getSyncStep()) 
					{
						default:
							break;
					}
				}
			});
		}
		
		@Override
		public void syncStepFailed( final SyncManager.SyncStep syncStep, String errorDescription )
		{
			runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					// Each failed step shows its own toast, but the sync carries on. The steps
					// are those of the progress cases in onSyncStatus.
					switch(syncStep.getSyncStep()) 
					{						
						case SyncManager.GET_ACCOUNT_INFO:
				    		Toast.makeText(getApplicationContext(), "Error on get account info",Toast.LENGTH_LONG ).show();
							break;
							
						case SyncManager.SEND_ACCOUNT_INFO:
				    		Toast.makeText(getApplicationContext(), "Error on send account info",Toast.LENGTH_LONG ).show();
							break;
							
						case SyncManager.GET_SUBSCRIPTIONS:
				    		Toast.makeText(getApplicationContext(), "Error on get subscription list",Toast.LENGTH_LONG ).show();
							break;
							
						case SyncManager.SEND_SUBSCRIPTIONS:
				    		Toast.makeText(getApplicationContext(), "Error on send subscription list",Toast.LENGTH_LONG ).show();
							break;
							
						case SyncManager.GET_AD_SETTINGS:
				    		Toast.makeText(getApplicationContext(), "Error on get ad settings",Toast.LENGTH_LONG ).show();
							break;
							
						case SyncManager.SEND_AD_SETTINGS:
				    		Toast.makeText(getApplicationContext(), "Error on send ad settings",Toast.LENGTH_LONG ).show();
							break;				
							
						case SyncManager.GET_WORKOUTS:
				    		Toast.makeText(getApplicationContext(), "Error on get workout data",Toast.LENGTH_LONG ).show();
							break;
							
						case SyncManager.SEND_WORKOUTS:
				    		Toast.makeText(getApplicationContext(), "Error on send workout data",Toast.LENGTH_LONG ).show();
							break;
							
						case SyncManager.GET_ZONES:
				    		Toast.makeText(getApplicationContext(), "Error on get zones",Toast.LENGTH_LONG ).show();
							break;
							
						case SyncManager.SEND_ZONES:
				    		Toast.makeText(getApplicationContext(), "Error on send zones",Toast.LENGTH_LONG ).show();
							break;
							
							
						default:
							break;
					}
				}
			});
		}

		@Override
		public void syncCompleted(final boolean isSessionExpired)
		{
			runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					// After a confirmed abort the activity is finishing, so the progress bar,
					// workout flag and completion routing are skipped. The session check below
					// still runs.
					if(!isCancelling)
					{
						progressBar.setProgress(progressBar.getMax());
						// Marks the locally stored workout history as changed after every
						// completed pass, full or repair.
						WorkoutHistory.getInstance(getApplicationContext()).setChanged(true);
						
						// Example: a full sync ends with 3 workouts still stored locally, so
						// onSyncCompleted starts a repair. When that pass ends, this branch runs;
						// 3 leftover workouts mean errors, while 0 means success.
						if(isSyncRepairTask)
						{
							onSyncRepairCompleted();
						}
						else
						{
							onSyncCompleted(true);
						}
					}
					
					// An expired session opens reauthentication in a new task whether or not the
					// sync was cancelled.
					if(isSessionExpired)
					{
						startActivity(
								new Intent(MigrationActivity.this,UserReauthenticationActivity.class).
									addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
				}
			});
		}
		
		@Override
		public void onSyncStatus( final SyncStatusObject status )
		{
			// Logged on the calling thread before the UI update is posted.
			DebugLog.i(TAG,status.getSyncActivityDesc());
			
			runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					// Steps arrive in the order of SyncManager's full sync. Steps not listed leave
					// the bar and text unchanged.
					switch(status.getSyncStep())
					{
						// Resets the bar to 0, so any later pass that reports this step starts the
						// bar from empty again.
						case SyncManager.GET_ACCOUNT_INFO:
							updateTextView(status.getSyncActivityDesc());
							progressBar.setProgress(0);
							break;
						
						case SyncManager.GET_SUBSCRIPTIONS:
							updateTextView(status.getSyncActivityDesc());
							// The progress bar is split into ninths; sending the account info fills
							// one ninth and sending the workouts fills it all. Integer division
							// truncates first, so with a max of 100 each ninth is 11 and this
							// step shows 22, not 22.2.
							progressBar.setProgress((progressBar.getMax()/9)*2);
							break;
							
						// The send steps for account info, subscriptions, ad settings and zones
						// only move the bar. They keep the text of the step before.
						case SyncManager.SEND_SUBSCRIPTIONS:
							progressBar.setProgress((progressBar.getMax()/9)*3);
							break;
							
						case SyncManager.GET_AD_SETTINGS:
							updateTextView(status.getSyncActivityDesc());
							progressBar.setProgress((progressBar.getMax()/9)*4);
							break;
							
						case SyncManager.SEND_AD_SETTINGS:
							progressBar.setProgress((progressBar.getMax()/9)*5);
							break;
							
						// With a max of 100 this sets 88. Sending workouts then jumps straight to
						// 100, leaving the last ninth to that single step.
						case SyncManager.GET_WORKOUTS:
							updateTextView(status.getSyncActivityDesc());
							progressBar.setProgress((progressBar.getMax()/9)*8);
							break;
							
						case SyncManager.SEND_WORKOUTS:
							updateTextView(status.getSyncActivityDesc());
							progressBar.setProgress(progressBar.getMax());
							break;
							
						// Case order in a switch does not matter. By value this step sits between
						// account info (0) and subscriptions (two ninths), at one ninth, which is
						// 11 for a max of 100.
						case SyncManager.SEND_ACCOUNT_INFO:
							progressBar.setProgress(progressBar.getMax()/9);
							break;
							
						case SyncManager.GET_ZONES:
							updateTextView(status.getSyncActivityDesc());
							progressBar.setProgress((progressBar.getMax()/9)*6);
							break;
							
						case SyncManager.SEND_ZONES:
							progressBar.setProgress((progressBar.getMax()/9)*7);
							break;
					}
				}
			});
		}
		
	};
	
	/**
	 * Stays null after fullSync, which does not keep its task, and attemptSyncRepair uses that
	 * null to run a repair only once. A sync started by upgradesSync fills it, so
	 * attemptSyncRepair then skips the repair and reports errors.
	 */
	private SyncTask task;
	
    private void updateTextView(String desc) 
    {
    	syncText.setText(desc);
    }
    
    /**
     * Each call builds a new SyncManager and a new SyncTask, since an AsyncTask instance can be
     * executed only once.
     */
    public void fullSync()
    {
    	syncManager = new SyncManager(getApplicationContext());
    	syncManager.configure(SyncManager.SYNC_FULL);
    	
    	new SyncTask().execute();
    }
    
    /**
     * Configured for SYNC_UPGRADES instead of SYNC_FULL. Keeping the task is the only other
     * difference from fullSync.
     */
    public void upgradesSync()
    {
    	syncManager = new SyncManager(getApplicationContext());
    	syncManager.configure(SyncManager.SYNC_UPGRADES);
    
    	task = (SyncTask) new SyncTask().execute();
    }
	
    private void onSyncCompleted(boolean showNoWorkoutsDialog)
    {
    	// With false only the status text changes. No completion handler runs, so syncCompleted
    	// stays false and back still opens the abort dialog.
    	if(!showNoWorkoutsDialog)
    	{
    		syncText.setText("Migrate Cancelled.");
    	}
    	else
    	{
    		// Local workouts still present after a full pass trigger a repair sync; a null or
    		// empty list counts as done.
    		ArrayList<WorkoutSummary> workouts = WorkoutHistory.getInstance(this).getLocalWorkouts();
        	if(workouts != null && workouts.size() > 0)
        	{
        		attemptSyncRepair();
        	}
        	else
        	{
        		onSyncCompletedNoErrors();
        	}
    	}
    }

    private void attemptSyncRepair()
	{
		AppAnalyticsManager.getInstance().trackPageView("/migration/v3-attempt-sync-repair");
		// A repair starts only when no task is kept. isSyncRepairTask is set before execute so the
		// completion callback routes correctly.
		if(task == null)
		{
			isSyncRepairTask = true;
			syncManager = new SyncManager(getApplicationContext());
	    	syncManager.configure(SyncManager.SYNC_REPAIR);
	    	
	    	task = (SyncTask) new SyncTask().execute();
		}
		else
		{
			onSyncCompletedErrors();
		}
	}
	
	/**
	 * Handles the end of the repair pass. The same leftover-workout check as in onSyncCompleted
	 * now decides between error and success instead of starting another repair.
	 */
	private void onSyncRepairCompleted()
	{
		ArrayList<WorkoutSummary> workouts = WorkoutHistory.getInstance(this).getLocalWorkouts();
    	if(workouts != null && workouts.size() > 0)
    	{
    		AppAnalyticsManager.getInstance().trackPageView("/migration/v3-sync-repair-not-successful");
    		onSyncCompletedErrors();
    	}
    	else
    	{
    		AppAnalyticsManager.getInstance().trackPageView("/migration/v3-sync-repair-successful");
    		onSyncCompletedNoErrors();
    	}
	}
    
    /**
     * Makes the same screen change as onSyncCompletedNoErrors, plus hasErrors, which makes onDone
     * add the error extra.
     */
    private void onSyncCompletedErrors()
    {
    	syncCompleted = true;
    	hasErrors = true;
    	stopAndContinueLaterButton.setVisibility(View.INVISIBLE);
    	doneButton.setVisibility(View.VISIBLE);
    	progressBar.setVisibility(View.INVISIBLE);
    	findViewById(R.id.migration_activity_sync_information_text).setVisibility(View.INVISIBLE);
		syncText.setText("Initial Sync Complete");
    }

	private void onSyncCompletedNoErrors() 
	{
		syncCompleted = true;
		stopAndContinueLaterButton.setVisibility(View.INVISIBLE);
		doneButton.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		findViewById(R.id.migration_activity_sync_information_text).setVisibility(View.INVISIBLE);
		syncText.setText("Initial Sync Complete");
	}
    
	/**
	 * The view is never read, so onBackPressed can pass null. The abort event is tracked on every
	 * call, even when no dialog is shown because a cancel is already under way.
	 */
	public void onStopAndContinueLater(View v)
	{
		AppAnalyticsManager.getInstance().trackEvent(
				"Migration",
				"Button Tap",
				"Abort upgrade",
				0 );
		
		if(!isCancelling)
		{
			AlertUtil.showWithCancel(this, "Stop Migration", "Are you sure you want to abort?","Yes",
			new DialogInterface.OnClickListener() 
			{
			    public void onClick(DialogInterface dialog, int id) 
			    {
			    	dialog.dismiss();
			    	// Dismisses the dialog first, then cancels and finishes the activity.
			    	onConfirmedStopAndContinueLater();
			    }
			},
			new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int id) 
			    {
			    	dialog.dismiss();
			    }
			});
		}
	}

	void onConfirmedStopAndContinueLater()
	{
		// syncManager is null only if no sync was ever started. The result is still set to error
		// and the activity finished either way.
		if(syncManager != null)
		{
			// Set before cancelSync so that a syncCompleted callback arriving during the cancel
			// skips the completion UI.
			isCancelling = true;
			syncManager.cancelSync();
		}
		
		Intent i= new Intent();
		i.putExtra(DEVICE_ID_MIGRATION_KEY, "user cancelled");
		setResult(MIGRATE_APPLICATION_RESULT_ERROR, i);
		finish();
	}
    
	/**
	 * Success always carries the device id. The error extra is added only after a repair pass that
	 * left local workouts behind, or when a kept task prevented a repair.
	 */
	public void onDone(View v)
	{
		Intent i= new Intent();
		i.putExtra(DEVICE_ID_MIGRATION_KEY, ElvalioAccount.getInstance(this).getDeviceId());
		if(hasErrors)
		{
			i.putExtra(SYNC_ERROR_MIGRATION_KEY, true);
		}
		
		setResult(MIGRATE_APPLICATION_RESULT_SUCCESS, i);
		finish();
	}
}
