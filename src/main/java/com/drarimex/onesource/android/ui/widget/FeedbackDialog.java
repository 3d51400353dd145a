/*
 * Hosts a feedback dialog in which the user picks a good or bad mood, types up to 1000 characters
 * and sends both to the server through MainClient. It is built with newInstance, which stores the
 * section name and title as arguments that onCreateView reads back. The mood listener, the text
 * watcher and the action listener share goodSelected, the text length and the OK button state to
 * decide whether the OK button is enabled. Unsent text is kept in the nested DraftStore singleton,
 * so a later FeedbackDialog starts with it.
 */
package com.drarimex.onesource.android.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.restclient.MainClient;
import com.drarimex.onesource.android.support.FileHelper;
import com.drarimex.onesource.android.ui.DialogUtils;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedbackDialog extends DialogFragment {
    /**
     * Taken from the hosting activity in onCreateView and later used for toasts and error dialogs,
     * including inside the network callbacks that run after the dialog is dismissed.
     */
    private Context context;

    /**
     * False until the good icon is tapped, so before any mood is chosen the text watcher treats
     * the feedback as required.
     */
    private boolean goodSelected;
    private ImageView goodIcon, badIcon;
    private LinearLayout textContainer, feedbackContainer;
    private EditText feedbackInput;
    private ImageView cancelButton, okButton;
    private TextView descCountView, letterCountView;

    /**
     * Set before dismiss() by the action listener so that onDismiss can tell a sent dialog from
     * one that was cancelled or closed.
     */
    private boolean submitted;

    private String sectionName;
    private String title;

    /**
     * Reads the arguments, so the dialog must be created through newInstance, or getArguments()
     * returns null here.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_feedback, null);
        // Must run before the dialog is shown; removing the title bar later has no effect.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        context = getActivity();
        sectionName = getArguments().getString("sectionName");
        title = getArguments().getString("title");

        return view;
    }

    /**
     * Runs for every way of closing the dialog, including the cancel button and touches outside
     * it.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // Only unsent, non-empty text is kept: after a successful send the network callback clears
        // the draft instead.
        if (!submitted && !feedbackInput.getText().toString().isEmpty()) {
            DraftStore.getInstance().setDraft(feedbackInput.getText().toString());
            Toast.makeText(context, "Draft saved", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Clears the default window frame so only the layout's own background is drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        goodIcon = view.findViewById(R.id.iv_feedback_good);
        badIcon = view.findViewById(R.id.iv_feedback_bad);
        textContainer = view.findViewById(R.id.ll_feedback_text);
        feedbackContainer = view.findViewById(R.id.ll_feedback);
        feedbackInput = view.findViewById(R.id.et_feedback);
        descCountView = view.findViewById(R.id.tv_desc_count);
        letterCountView = view.findViewById(R.id.tv_letter_count);
        // Starts the counter at the full 1000-character allowance; the text watcher shows it only
        // once the text reaches 980 characters.
        letterCountView.setText(Integer.toString(1000));
        letterCountView.setVisibility(View.INVISIBLE);
        cancelButton = view.findViewById(R.id.iv_feedback_cancel);
        okButton = view.findViewById(R.id.iv_feedback_ok);

        goodIcon.setOnClickListener(moodClickListener);
        badIcon.setOnClickListener(moodClickListener);
        // The watcher is attached before the draft is restored, so restoring the draft runs it and
        // sets the counter and the OK button state for the restored text.
        feedbackInput.addTextChangedListener(textWatcher);
        feedbackInput.setText(DraftStore.getInstance().getDraft());

        cancelButton.setOnClickListener(actionClickListener);
        okButton.setOnClickListener(actionClickListener);
    }

    /**
     * Handles the two mood icons: each swaps both icons, sets a hint and adjusts the OK button for
     * the new rule, optional text for good and required text for bad.
     */
    private View.OnClickListener moodClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_feedback_good:
                    goodSelected = true;
                    goodIcon.setImageResource(R.drawable.ic_mood_blue);
                    badIcon.setImageResource(R.drawable.ic_mood_bad);
                    // Both hints begin with a 10-character bracketed word, "(Optional)" or
                    // "(Required)", so 10 is the end of the italic part.
                    setHintWithItalicPart("(Optional) Please let us know what you like about it.", 10);
                    // Over 1000 characters the watcher has already disabled OK, so it is left
                    // disabled here.
                    if (feedbackInput.getText().length() <= 1000) {
                        okButton.setImageResource(R.drawable.ic_check_green);
                        okButton.setEnabled(true);
                    }
                    break;
                case R.id.iv_feedback_bad:
                    goodSelected = false;
                    goodIcon.setImageResource(R.drawable.ic_mood);
                    badIcon.setImageResource(R.drawable.ic_mood_bad_blue);
                    setHintWithItalicPart("(Required) Please let us know how we can improve.", 10);
                    // Text of 1 to 1000 characters leaves OK as the watcher set it, which is
                    // enabled.
                    if (feedbackInput.getText().length() <= 0 ||
                            feedbackInput.getText().length() > 1000) {
                        okButton.setImageResource(R.drawable.ic_check);
                        okButton.setEnabled(false);
                    }
                    break;
            }
            // The text area stays hidden until a mood is picked the first time.
            textContainer.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Updates the counter, the error styling and the OK button on every edit; only onTextChanged
     * does any work.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The remaining count can go negative: 990 characters shows 10, 1005 shows -5 in red.
            if (s.length() >= 980) {
                letterCountView.setVisibility(View.VISIBLE);
                letterCountView.setText(String.valueOf(1000 - s.length()));
            } else {
                letterCountView.setVisibility(View.INVISIBLE);
            }
            // Above 1000 characters the border turns red, the length message appears and OK is
            // disabled; at 1000 or fewer this is all reset and OK is enabled.
            if (s.length() > 1000) {
                feedbackContainer.setBackgroundResource(R.drawable.border_red);
                descCountView.setVisibility(View.VISIBLE);
                letterCountView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.red, null));
                okButton.setImageResource(R.drawable.ic_check);
                okButton.setEnabled(false);
            } else {
                feedbackContainer.setBackgroundResource(0);
                descCountView.setVisibility(View.GONE);
                letterCountView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.menu_selected, null));
                okButton.setImageResource(R.drawable.ic_check_green);
                okButton.setEnabled(true);
            }
            // Runs last so it overrides the enable just above: with a bad mood, or no mood yet,
            // empty text keeps OK disabled.
            if (!goodSelected && s.length() == 0) {
                okButton.setImageResource(R.drawable.ic_check);
                okButton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Handles the cancel and OK icons; both end by dismissing the dialog.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_feedback_cancel:
                    // Leaves submitted false so onDismiss saves any typed text as a draft.
                    submitted = false;
                    dismiss();
                    break;
                case R.id.iv_feedback_ok:
                    // Set before dismiss() so onDismiss does not save a draft or show the draft
                    // toast for text being sent.
                    submitted = true;
                    // The mood is sent as "1" for good and "0" for bad.
                    String value = goodSelected ? "1" : "0";
                    // The request is queued and the dialog is dismissed at once, without waiting
                    // for the reply; the callbacks below run later.
                    MainClient.storeNewUserFeedback(sectionName, title, value,
                            feedbackInput.getText().toString()).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            // A reply with an error status stores the text as the draft again, so
                            // it comes back the next time the dialog opens.
                            if (!response.isSuccessful()) {
                                DraftStore.getInstance().setDraft(feedbackInput.getText().toString());
                                DialogUtils.showRequestError(context);
                                return;
                            }
                            // Clears the draft only once the server has accepted the feedback.
                            DraftStore.getInstance().setDraft("");
                            Toast.makeText(context, "Feedback submitted successfully",
                                    Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            // A request that never got a reply also keeps the text; the network
                            // error dialog is shown only when FileHelper.checkConnection returns
                            // true.
                            DraftStore.getInstance().setDraft(feedbackInput.getText().toString());
                            if (FileHelper.checkConnection(context))
                                DialogUtils.showNetworkErrorDialog(context);
                        }
                    });
                    dismiss();
                    break;
            }
            textContainer.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Stores the section name and title in the arguments Bundle so onCreateView can read them
     * back.
     */
    public static FeedbackDialog newInstance(String sectionName, String title) {
        Bundle args = new Bundle();
        args.putString("sectionName", sectionName);
        args.putString("title", title);

        FeedbackDialog feedbackDialog = new FeedbackDialog();
        feedbackDialog.setArguments(args);

        return feedbackDialog;
    }

    /**
     * Shows the text up to italicPartEnd in italics and the rest normally, starting the normal
     * span one character later to skip the space.
     */
    private void setHintWithItalicPart(String stringToSet, int italicPartEnd) {
        SpannableString ss = new SpannableString(stringToSet);
        StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
        StyleSpan normalSpan = new StyleSpan(Typeface.NORMAL);
        ss.setSpan(italicSpan, 0, italicPartEnd, 0);
        ss.setSpan(normalSpan, italicPartEnd + 1, ss.length(), 0);
        feedbackInput.setHint(ss);
    }

    /**
     * Holds a single draft string for the whole process, shared by every FeedbackDialog whatever
     * its section; it is null until first set.
     */
    public static class DraftStore {
        private static DraftStore instance;

        private String draft;

        /**
         * Creates the store on first use.
         */
        public static DraftStore getInstance() {
            if (instance == null)
                instance = new DraftStore();
            return instance;
        }

        public String getDraft() {
            return draft;
        }

        public void setDraft(String draft) {
            this.draft = draft;
        }
    }
}
