/*
 * Shows a survey invitation with yes and no buttons inflated from dialog_survey into this layout.
 * Yes opens SurveyActivity with the survey id, and no sends a decline request through MainClient;
 * either way the view hides itself at once. setSurveyId must be called before a button is tapped,
 * because until then surveyId is null.
 */
package com.drarimex.onesource.android.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.activity.SurveyActivity;
import com.drarimex.onesource.android.restclient.MainClient;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Custom view to show survey confirm dialog.
 */

public class SurveyCV extends LinearLayout implements View.OnClickListener {
	private Context context;
	private String surveyId;

	private Button yesButton;
	private Button noButton;
	private TextView introView;

	public SurveyCV(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	public SurveyCV(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}

	public SurveyCV(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		initViews();
	}

	/**
	 * Every constructor ends here, so the buttons are wired whichever way the view is created.
	 */
	private void initViews() {
		inflate(context, R.layout.dialog_survey, this);
		yesButton = findViewById(R.id.btn_survey_yes);
		noButton = findViewById(R.id.btn_survey_no);
		introView = findViewById(R.id.tv_intro);
		yesButton.setOnClickListener(this);
		noButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btn_survey_yes:
			intent = new Intent(context, SurveyActivity.class);
			intent.putExtra("SURVEY_ID", surveyId);
			context.startActivity(intent);
			this.setVisibility(GONE);
			break;
		case R.id.btn_survey_no:
			// The decline is sent and not followed up: both callbacks are empty, so neither
			// success nor failure changes the view, which is hidden without waiting for the reply.
			MainClient.declineSurvey(surveyId).enqueue(new Callback<ResponseBody>() {
				@Override
				public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {}

				@Override
				public void onFailure(Call<ResponseBody> call, Throwable t) {}
			});
			this.setVisibility(GONE);
			break;
		}
	}

	public void setSurveyId(String id) {
		surveyId = id;
	}

	public void setSurveyIntro(String intro) {
		introView.setText(intro);
	}
}
