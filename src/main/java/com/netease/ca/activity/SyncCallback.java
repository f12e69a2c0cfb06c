/*
 * Drives SyncActivity's sync screen from AccountManager events. After login it requests the
 * contact count for the stored user name. onContactsLoaded then shows the phone and email counts,
 * seeds the Integer tags on sync_mobilenum and sync_emailnum, and enables Continue. Download,
 * upload and merge progress events retitle the phase, rewrite a description with the count
 * highlighted in green, and move those tag counters by each delta. Phase 14 swaps the process
 * panel for the success panel, and the three failure callbacks swap it for the fail panel; both
 * stop arrowAnimation, set an arrow drawable for the direction and end with updateSyncState.
 */
package com.netease.ca.activity;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.ca.R;
import com.netease.ca.app.AccountPrefs;
import com.netease.ca.contact.SyncProgress;
import com.netease.ca.net.Logger;
import com.netease.ca.search.AccountManager;
import com.netease.ca.search.SyncListener;

/**
 * Turns AccountManager callbacks into updates of SyncActivity's views. Each path that ends a
 * run removes the activity's listener. Finish, abort and most failure paths also call resumeAllTasks.
 * Because these methods change views directly, they must be called on the UI thread.
 */
final class SyncCallback extends SyncListener {
    /**
     * The SyncActivity whose views and fields every callback reads and writes. All view lookups go
     * through its findViewById, so its content layout must already be in place when events arrive.
     */
    private SyncActivity activity;

    SyncCallback(SyncActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLoginFailed(int phase) {
        // Unlike onSyncAborted and the later failure paths, this does not call resumeAllTasks. It only
        // closes the progress dialog and shows a toast.
        AccountManager.getInstance().removeListener(activity.syncListener);
        // progressDialog must be non-null here. Unlike SetCallback, this class never clears the
        // field after dismissing, so the activity still holds the closed dialog.
        activity.progressDialog.dismiss();
        Toast.makeText(activity, "获取邮箱联系人失败", Toast.LENGTH_LONG).show();
    }

    @Override
    public final void onLoginSucceeded() {
        // Login success changes no view and leaves the listener registered; it only asks
        // AccountManager for the contact count of the stored user name.
        AccountManager.getInstance().requestContactCount(AccountPrefs.getUserName());
    }

    /**
     * ret must be an Integer: another type fails the cast, and a null fails when unboxed into
     * contactTotal. The listener is removed before any view work. The method then reads
     * phoneContactCount, shows both counts with their tips and enables Continue.
     */
    @Override
    public final void onContactsLoaded(Object ret) {
        AccountManager.getInstance().removeListener(activity.syncListener);
        activity.contactTotal = (Integer)ret;
        // phoneContactCount comes from countRawContacts for the current account name and type, while
        // contactTotal is the callback result.
        activity.phoneContactCount = AccountManager.getInstance().countRawContacts(AccountPrefs.getAccountName(), AccountPrefs.getAccountType());
        activity.progressDialog.dismiss();
        TextView tvMobileNum = (TextView) activity.findViewById(R.id.sync_mobilenum);
        tvMobileNum.setText(Integer.toString(activity.phoneContactCount));
        // The Integer tag, not the text, is the running counter that later write and merge events
        // subtract from or add to. Setting it here gives those events a starting value; a missing
        // tag would fail the (Integer) cast and unboxing there.
        tvMobileNum.setTag(activity.phoneContactCount);
        tvMobileNum.setVisibility(View.VISIBLE);
        TextView tvEmailNum = (TextView) activity.findViewById(R.id.sync_emailnum);
        tvEmailNum.setText(Integer.toString(activity.contactTotal));
        // Same seeding for the email side, starting from contactTotal.
        tvEmailNum.setTag(activity.contactTotal);
        tvEmailNum.setVisibility(View.VISIBLE);
        TextView tvMobileNumTip = (TextView) activity.findViewById(R.id.sync_mobilenumtip);
        tvMobileNumTip.setVisibility(View.VISIBLE);
        TextView tvEmailNumTip = (TextView) activity.findViewById(R.id.sync_emailnumtip);
        tvEmailNumTip.setVisibility(View.VISIBLE);
        Button btnContinue = (Button) activity.findViewById(R.id.sync_continue);
        // This is the only place in this class that enables Continue, and it happens only after
        // both counts are on screen.
        btnContinue.setEnabled(true);
    }

    /**
     * Dispatches download events on progress.phase; a phase other than 3, 4, 6 or 14 changes
     * nothing. On this side the write phase lowers the mobile counter, a zero-count process event
     * marks the mobile side done, and finish shows contactTotal with arrow_left.
     */
    @Override
    public final void onDownloadProgress(Object ret) {
        // ret must be a SyncProgress; any other type throws ClassCastException before any view
        // changes.
        SyncProgress progress = (SyncProgress)ret;
        if (3 == progress.phase) {//read
            TextView tvPhase = (TextView) activity.findViewById(R.id.sync_phase);
            tvPhase.setText(R.string.sync_read);
            TextView tvPhaseDesc = (TextView) activity.findViewById(R.id.sync_phase_desc);
            // progress.count is formatted into the sync_read_desc string before the highlight span
            // is applied.
            String full = activity.getResources().getString(R.string.sync_read_desc, progress.count);
            SpannableString sp = new SpannableString(full);
            // Colours the text between the first and the last space green. For a formatted text
            // such as "Read 25 items", indexOf(' ') is 4 and lastIndexOf(' ') is 8, so characters
            // 5 to 7, "25", are coloured. The string must contain at least two spaces: with none
            // the end is -1, and with one the start passes the end; either way setSpan throws.
            // Every description span in this class follows this rule.
            sp.setSpan(new ForegroundColorSpan(0xff449f11), full.indexOf(' ') + 1, full.lastIndexOf(' '), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvPhaseDesc.setText(sp);
            Logger.e("SyncActivity", "download phase_read " + progress.count);
        } else if (4 == progress.phase) {//write
            // The write phase shows the save title and description and also lowers the mobile
            // counter by progress.delta.
            TextView tvPhase = (TextView) activity.findViewById(R.id.sync_phase);
            tvPhase.setText(R.string.sync_save);
            TextView tvPhaseDesc = (TextView) activity.findViewById(R.id.sync_phase_desc);
            String full = activity.getResources().getString(R.string.sync_save_desc, progress.count);
            SpannableString sp = new SpannableString(full);
            sp.setSpan(new ForegroundColorSpan(0xff449f11), full.indexOf(' ') + 1, full.lastIndexOf(' '), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvPhaseDesc.setText(sp);

            TextView tvMobileNum = (TextView) activity.findViewById(R.id.sync_mobilenum);
            // Example: a tag of 10 and a delta of 3 give 7. A tag of 2 and a delta of 5 give -3,
            // which the next line clamps to 0, so the shown count never goes negative.
            int mobileNum = (Integer)tvMobileNum.getTag() - progress.delta;
            mobileNum = mobileNum < 0 ? 0 : mobileNum;
            tvMobileNum.setText("" + mobileNum);
            // Writing the result back to the tag makes the next delta apply to it, so deltas
            // accumulate across events.
            tvMobileNum.setTag(mobileNum);
            Logger.e("SyncActivity", "download phase_write " + progress.count);
        } else if (6 == progress.phase) {//process
            // A process event with count 0 marks the mobile side done: check icon,
            // sync_numright_color text colour and the process title. Other counts only refresh the
            // number and the description.
            if (0 == progress.count) {//finish
                ImageView ivMobile = (ImageView) activity.findViewById(R.id.sync_moblieflag);
                ivMobile.setImageResource(R.drawable.icon_right);
                TextView tvMobileNum = (TextView) activity.findViewById(R.id.sync_mobilenum);
                tvMobileNum.setTextColor(activity.getResources().getColor(R.color.sync_numright_color));
                // The number shown is progress.count, which is 0 on this branch, and the Integer
                // tag is left unchanged.
                tvMobileNum.setText("" + progress.count);

                TextView tvPhase = (TextView)activity.findViewById(R.id.sync_phase);
                tvPhase.setText(R.string.sync_process);
                TextView tvPhaseDesc = (TextView)activity.findViewById(R.id.sync_phase_desc);
                String full = activity.getResources().getString(R.string.sync_process_desc, progress.count);
                SpannableString sp = new SpannableString(full);
                sp.setSpan(new ForegroundColorSpan(0xff449f11), full.indexOf(' ') + 1, full.lastIndexOf(' '), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvPhaseDesc.setText(sp);
            } else {
                TextView tvMobileNum = (TextView) activity.findViewById(R.id.sync_mobilenum);
                // Only the text shows progress.count. The tag keeps the value the write phase
                // left, and any later delta starts from that tag, not from this text.
                tvMobileNum.setText("" + progress.count);

                TextView tvPhaseDesc = (TextView)activity.findViewById(R.id.sync_phase_desc);
                String full = activity.getResources().getString(R.string.sync_process_desc, progress.count);
                SpannableString sp = new SpannableString(full);
                sp.setSpan(new ForegroundColorSpan(0xff449f11), full.indexOf(' ') + 1, full.lastIndexOf(' '), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvPhaseDesc.setText(sp);
            }
            Logger.e("SyncActivity", "download phase_process " + progress.count);
        } else if (14 == progress.phase) {//finish
            // A finish event first removes the listener and calls resumeAllTasks, then closes
            // confirmDialog and swaps the process panel for the success panel.
            AccountManager.getInstance().removeListener(activity.syncListener);
            AccountManager.getInstance();
            AccountManager.resumeAllTasks();
            // confirmDialog may be null or already closed, so dismiss runs only when it exists and
            // is showing.
            if (activity.confirmDialog != null && activity.confirmDialog.isShowing()) {
                activity.confirmDialog.dismiss();
            }
            LinearLayout llProcess = (LinearLayout) activity.findViewById(R.id.sync_process);
            llProcess.setVisibility(View.GONE);
            LinearLayout llSuccess = (LinearLayout) activity.findViewById(R.id.sync_success);
            llSuccess.setVisibility(View.VISIBLE);
            TextView tvSuccessDesc = (TextView) activity.findViewById(R.id.sync_success_desc);
            // The success text reports contactTotal, the value delivered to onContactsLoaded, not
            // a count read at finish time.
            String full = activity.getResources().getString(R.string.sync_success_desc, activity.contactTotal);
            SpannableString sp = new SpannableString(full);
            sp.setSpan(new ForegroundColorSpan(0xff449f11), full.indexOf(' ') + 1, full.lastIndexOf(' '), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvSuccessDesc.setText(sp);
            // arrowAnimation must be non-null. It is stopped only if running, and then the arrow
            // gets the static arrow_left drawable, the same one onDownloadFailed uses.
            if (activity.arrowAnimation.isRunning()) {
                activity.arrowAnimation.stop();
            }
            ImageView ivArrow = (ImageView) activity.findViewById(R.id.sync_arrow);
            ivArrow.setImageDrawable(activity.getResources().getDrawable(R.drawable.arrow_left));
            ImageView ivMobileFlag = (ImageView) activity.findViewById(R.id.sync_moblieflag);
            ivMobileFlag.setVisibility(View.GONE);
            ImageView ivEmailFlag = (ImageView) activity.findViewById(R.id.sync_emailflag);
            ivEmailFlag.setVisibility(View.GONE);
            TextView tvMobileNum = (TextView) activity.findViewById(R.id.sync_mobilenum);
            // The mobile number is set to contactTotal as text only; its tag keeps the last
            // counter value.
            tvMobileNum.setText(Integer.toString(activity.contactTotal));

            TextView tvLook = (TextView) activity.findViewById(R.id.sync_success_tip);
            String fullTip = tvLook.getText().toString();
            SpannableString spTip = new SpannableString(fullTip);
            // The link span and the blue colour cover the fixed character range 5 to 12 of the
            // tip's current text. The tip must therefore be at least 12 characters long or setSpan
            // throws, and rewording the tip means moving these offsets.
            spTip.setSpan(new ManagerLinkSpan(this), 5, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spTip.setSpan(new ForegroundColorSpan(0xff06589f), 5, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvLook.setText(spTip);
            // LinkMovementMethod makes the TextView pass taps on its text to clickable spans;
            // without it a link span in the text would not respond.
            tvLook.setMovementMethod(LinkMovementMethod.getInstance());

            // updateSyncState runs after the success panel is in place, as on every finish and
            // transfer failure path.
            activity.updateSyncState();
        }
    }

    /**
     * Mirrors onDownloadProgress with the sides swapped. The write phase lowers the email counter,
     * a zero-count process event marks the email side done, and finish shows phoneContactCount
     * with arrow_right.
     */
    @Override
    public final void onUploadProgress(Object ret) {
        SyncProgress progress = (SyncProgress)ret;
        if (3 == progress.phase) {//read
            TextView tvPhase = (TextView) activity.findViewById(R.id.sync_phase);
            tvPhase.setText(R.string.sync_read);
            TextView tvPhaseDesc = (TextView) activity.findViewById(R.id.sync_phase_desc);
            String full = activity.getResources().getString(R.string.sync_read_desc, progress.count);
            SpannableString sp = new SpannableString(full);
            sp.setSpan(new ForegroundColorSpan(0xff449f11), full.indexOf(' ') + 1, full.lastIndexOf(' '), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvPhaseDesc.setText(sp);
            Logger.e("SyncActivity", "upload phase_read " + progress.count);
        } else if (4 == progress.phase) {//write
            TextView tvPhase = (TextView) activity.findViewById(R.id.sync_phase);
            tvPhase.setText(R.string.sync_save);
            TextView tvPhaseDesc = (TextView) activity.findViewById(R.id.sync_phase_desc);
            String full = activity.getResources().getString(R.string.sync_save_desc, progress.count);
            SpannableString sp = new SpannableString(full);
            sp.setSpan(new ForegroundColorSpan(0xff449f11), full.indexOf(' ') + 1, full.lastIndexOf(' '), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvPhaseDesc.setText(sp);

            TextView tvEmailNum = (TextView) activity.findViewById(R.id.sync_emailnum);
            // Same arithmetic and clamp at 0 as the download write phase, applied to the email
            // counter's tag.
            int emailNum = (Integer)tvEmailNum.getTag() - progress.delta;
            emailNum = emailNum < 0 ? 0 : emailNum;
            tvEmailNum.setText("" + emailNum);
            tvEmailNum.setTag(emailNum);
            Logger.e("SyncActivity", "upload phase_write " + progress.count);
        } else if (6 == progress.phase) {//process
            // A count of 0 gives the email side the check icon and sync_numright_color; other
            // counts only refresh the email number text, leaving its tag unchanged.
            if (0 == progress.count) {//finish
                ImageView ivEmail = (ImageView) activity.findViewById(R.id.sync_emailflag);
                ivEmail.setImageResource(R.drawable.icon_right);
                TextView tvEmailNum = (TextView) activity.findViewById(R.id.sync_emailnum);
                tvEmailNum.setTextColor(activity.getResources().getColor(R.color.sync_numright_color));
                tvEmailNum.setText("" + progress.count);

                TextView tvPhase = (TextView)activity.findViewById(R.id.sync_phase);
                tvPhase.setText(R.string.sync_process);
                TextView tvPhaseDesc = (TextView)activity.findViewById(R.id.sync_phase_desc);
                String full = activity.getResources().getString(R.string.sync_process_desc, progress.count);
                SpannableString sp = new SpannableString(full);
                sp.setSpan(new ForegroundColorSpan(0xff449f11), full.indexOf(' ') + 1, full.lastIndexOf(' '), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvPhaseDesc.setText(sp);
            } else {
                TextView tvEmailNum = (TextView) activity.findViewById(R.id.sync_emailnum);
                tvEmailNum.setText("" + progress.count);

                TextView tvPhaseDesc = (TextView)activity.findViewById(R.id.sync_phase_desc);
                String full = activity.getResources().getString(R.string.sync_process_desc, progress.count);
                SpannableString sp = new SpannableString(full);
                sp.setSpan(new ForegroundColorSpan(0xff449f11), full.indexOf(' ') + 1, full.lastIndexOf(' '), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvPhaseDesc.setText(sp);
            }
            Logger.e("SyncActivity", "upload phase_process " + progress.count);
        } else if (14 == progress.phase) {//finish
            // Upload finish calls resumeAllTasks before removing the listener. The other finish paths
            // remove the listener first.
            AccountManager.getInstance();
            AccountManager.resumeAllTasks();
            AccountManager.getInstance().removeListener(activity.syncListener);
            if (activity.confirmDialog != null && activity.confirmDialog.isShowing()) {
                activity.confirmDialog.dismiss();
            }
            LinearLayout llProcess = (LinearLayout) activity.findViewById(R.id.sync_process);
            llProcess.setVisibility(View.GONE);
            LinearLayout llSuccess = (LinearLayout) activity.findViewById(R.id.sync_success);
            llSuccess.setVisibility(View.VISIBLE);
            TextView tvSuccessDesc = (TextView) activity.findViewById(R.id.sync_success_desc);
            // Upload success reports phoneContactCount, the countRawContacts value read in
            // onContactsLoaded.
            String full = activity.getResources().getString(R.string.sync_success_desc, activity.phoneContactCount);
            SpannableString sp = new SpannableString(full);
            sp.setSpan(new ForegroundColorSpan(0xff449f11), full.indexOf(' ') + 1, full.lastIndexOf(' '), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvSuccessDesc.setText(sp);
            if (activity.arrowAnimation.isRunning()) {
                activity.arrowAnimation.stop();
            }
            ImageView ivArrow = (ImageView) activity.findViewById(R.id.sync_arrow);
            // arrow_right here matches the drawable that onUploadFailed sets.
            ivArrow.setImageDrawable(activity.getResources().getDrawable(R.drawable.arrow_right));
            ImageView ivMobileFlag = (ImageView) activity.findViewById(R.id.sync_moblieflag);
            ivMobileFlag.setVisibility(View.GONE);
            ImageView ivEmailFlag = (ImageView) activity.findViewById(R.id.sync_emailflag);
            ivEmailFlag.setVisibility(View.GONE);
            TextView tvEmailNum = (TextView) activity.findViewById(R.id.sync_emailnum);
            // The email number shows phoneContactCount as text only; its tag is left as it was.
            tvEmailNum.setText(Integer.toString(activity.phoneContactCount));

            TextView tvLook = (TextView) activity.findViewById(R.id.sync_success_tip);
            String fullTip = tvLook.getText().toString();
            SpannableString spTip = new SpannableString(fullTip);
            spTip.setSpan(new ManagerLinkSpan(this), 5, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spTip.setSpan(new ForegroundColorSpan(0xff06589f), 5, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvLook.setText(spTip);
            tvLook.setMovementMethod(LinkMovementMethod.getInstance());

            activity.updateSyncState();
        }
    }

    @Override
    public final void onSyncAborted() {
        // Same message as onLoginFailed, but this path also calls resumeAllTasks.
        AccountManager.getInstance().removeListener(activity.syncListener);
        AccountManager.getInstance();
        AccountManager.resumeAllTasks();
        // progressDialog must be non-null on this path too; the field still holds the dialog after
        // dismiss.
        activity.progressDialog.dismiss();
        Toast.makeText(activity, "获取邮箱联系人失败", Toast.LENGTH_LONG).show();
    }

    /**
     * Merge events retitle and describe phases like the other two, but the write phase here moves
     * no counter. In the process phase, counters move only through progress.subPhase. Finish
     * recounts raw contacts and shows that count on both sides with arrow_sync.
     */
    @Override
    public final void onMergeProgress(final Object ret) {
        SyncProgress progress = (SyncProgress)ret;
        if (3 == progress.phase) {//read
            TextView tvPhase = (TextView) activity.findViewById(R.id.sync_phase);
            tvPhase.setText(R.string.sync_read);
            TextView tvPhaseDesc = (TextView) activity.findViewById(R.id.sync_phase_desc);
            String full = activity.getResources().getString(R.string.sync_read_desc, progress.count);
            SpannableString sp = new SpannableString(full);
            sp.setSpan(new ForegroundColorSpan(0xff449f11), full.indexOf(' ') + 1, full.lastIndexOf(' '), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvPhaseDesc.setText(sp);
            Logger.e("SyncActivity", "merge phase_read " + progress.count);
        } else if (4 == progress.phase) {//write
            TextView tvPhase = (TextView) activity.findViewById(R.id.sync_phase);
            tvPhase.setText(R.string.sync_save);
            TextView tvPhaseDesc = (TextView) activity.findViewById(R.id.sync_phase_desc);
            String full = activity.getResources().getString(R.string.sync_save_desc, progress.count);
            SpannableString sp = new SpannableString(full);
            sp.setSpan(new ForegroundColorSpan(0xff449f11), full.indexOf(' ') + 1, full.lastIndexOf(' '), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvPhaseDesc.setText(sp);
            Logger.e("SyncActivity", "merge phase_write " + progress.count);
        } else if (6 == progress.phase) {//process
            // A zero count only restores the process title; unlike download and upload, no side
            // gets the check icon or the number colour.
            if (0 == progress.count) {//finish
                TextView tvPhase = (TextView)activity.findViewById(R.id.sync_phase);
                tvPhase.setText(R.string.sync_process);
                TextView tvPhaseDesc = (TextView)activity.findViewById(R.id.sync_phase_desc);
                String full = activity.getResources().getString(R.string.sync_process_desc, progress.count);
                SpannableString sp = new SpannableString(full);
                sp.setSpan(new ForegroundColorSpan(0xff449f11), full.indexOf(' ') + 1, full.lastIndexOf(' '), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvPhaseDesc.setText(sp);
            } else {
                TextView tvPhaseDesc = (TextView)activity.findViewById(R.id.sync_phase_desc);
                String full = activity.getResources().getString(R.string.sync_process_desc, progress.count);
                SpannableString sp = new SpannableString(full);
                sp.setSpan(new ForegroundColorSpan(0xff449f11), full.indexOf(' ') + 1, full.lastIndexOf(' '), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvPhaseDesc.setText(sp);
            }

            // subPhase selects the counter that moves: 8 lowers and 9 raises the mobile tag, and
            // 11 lowers and 12 raises the email tag. Any other value moves none. Only the lowering
            // cases clamp at 0, so a raise of 4 on a tag of 10 gives 14. Every case reads the tag
            // as an Integer, so it needs the value seeded in onContactsLoaded.
            switch(progress.subPhase) {
                case 8: {
                    TextView tvMobileNum = (TextView) activity.findViewById(R.id.sync_mobilenum);
                    int mobileNum = (Integer)tvMobileNum.getTag() - progress.delta;
                    mobileNum = mobileNum < 0 ? 0 : mobileNum;
                    tvMobileNum.setText("" + mobileNum);
                    tvMobileNum.setTag(mobileNum);
                    Logger.e("SyncActivity", "merge PHASE_MERGE_DOWN_DEL " + progress.delta);
                }
                    break;
                case 9: {
                    TextView tvMobileNum = (TextView) activity.findViewById(R.id.sync_mobilenum);
                    // Adding has no upper clamp. Writing the sum back to the tag lets later
                    // deltas, up or down, build on it.
                    int mobileNum = (Integer)tvMobileNum.getTag() + progress.delta;
                    tvMobileNum.setText("" + mobileNum);
                    tvMobileNum.setTag(mobileNum);
                    Logger.e("SyncActivity", "merge PHASE_MERGE_DONW_ADD " + progress.delta);
                }
                    break;
                case 11: {
                    TextView tvEmailNum = (TextView) activity.findViewById(R.id.sync_emailnum);
                    int emailNum = (Integer)tvEmailNum.getTag() - progress.delta;
                    emailNum = emailNum < 0 ? 0 : emailNum;
                    tvEmailNum.setText("" + emailNum);
                    tvEmailNum.setTag(emailNum);
                    Logger.e("SyncActivity", "merge PHASE_MERGE_UP_DEL " + progress.delta);
                }
                    break;
                case 12: {
                    TextView tvEmailNum = (TextView) activity.findViewById(R.id.sync_emailnum);
                    int emailNum = (Integer)tvEmailNum.getTag() + progress.delta;
                    tvEmailNum.setText("" + emailNum);
                    tvEmailNum.setTag(emailNum);
                    Logger.e("SyncActivity", "merge PHASE_MERGE_UP_ADD " + progress.delta);
                }
                    break;
                default:
                    break;
            }
            Logger.e("SyncActivity", "merge phase_process " + progress.count);
        } else if (14 == progress.phase) {//finish
            // Merge finish uses the same order as download finish: remove the listener, resume
            // tasks, then close confirmDialog.
            AccountManager.getInstance().removeListener(activity.syncListener);
            AccountManager.getInstance();
            AccountManager.resumeAllTasks();
            if (activity.confirmDialog != null && activity.confirmDialog.isShowing()) {
                activity.confirmDialog.dismiss();
            }
            // Unlike the download and upload finish paths, the count shown is read again at finish
            // time from countRawContacts for the current account name and type, not taken from
            // contactTotal or phoneContactCount.
            int syncCount = AccountManager.getInstance().countRawContacts(AccountPrefs.getAccountName(), AccountPrefs.getAccountType());
            LinearLayout llProcess = (LinearLayout) activity.findViewById(R.id.sync_process);
            llProcess.setVisibility(View.GONE);
            LinearLayout llSuccess = (LinearLayout) activity.findViewById(R.id.sync_success);
            llSuccess.setVisibility(View.VISIBLE);
            TextView tvSuccessDesc = (TextView) activity.findViewById(R.id.sync_success_desc);
            String full = activity.getResources().getString(R.string.sync_success_desc, syncCount);
            SpannableString sp = new SpannableString(full);
            sp.setSpan(new ForegroundColorSpan(0xff449f11), full.indexOf(' ') + 1, full.lastIndexOf(' '), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvSuccessDesc.setText(sp);
            if (activity.arrowAnimation.isRunning()) {
                activity.arrowAnimation.stop();
            }
            ImageView ivArrow = (ImageView) activity.findViewById(R.id.sync_arrow);
            ivArrow.setImageDrawable(activity.getResources().getDrawable(R.drawable.arrow_sync));
            ImageView ivMobileFlag = (ImageView) activity.findViewById(R.id.sync_moblieflag);
            ivMobileFlag.setVisibility(View.GONE);
            ImageView ivEmailFlag = (ImageView) activity.findViewById(R.id.sync_emailflag);
            ivEmailFlag.setVisibility(View.GONE);
            TextView tvMobileNum = (TextView) activity.findViewById(R.id.sync_mobilenum);
            tvMobileNum.setText(Integer.toString(syncCount));
            TextView tvEmailNum = (TextView) activity.findViewById(R.id.sync_emailnum);
            // Both sides show syncCount as text only; neither tag is updated.
            tvEmailNum.setText(Integer.toString(syncCount));

            TextView tvLook = (TextView) activity.findViewById(R.id.sync_success_tip);
            String fullTip = tvLook.getText().toString();
            SpannableString spTip = new SpannableString(fullTip);
            spTip.setSpan(new ManagerLinkSpan(this), 5, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spTip.setSpan(new ForegroundColorSpan(0xff06589f), 5, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvLook.setText(spTip);
            tvLook.setMovementMethod(LinkMovementMethod.getInstance());

            activity.updateSyncState();
        }
    }

    /**
     * Only shows a toast. The listener stays registered, no task is resumed and no view changes.
     */
    @Override
    public final void onInitSucceeded() {
        Toast.makeText(activity, "初始化成功", Toast.LENGTH_LONG).show();
    }

    /**
     * Ends the run with a toast only: no dialog is closed and neither panel nor the arrow
     * animation is changed.
     */
    @Override
    public final void onInitFailed() {
        AccountManager.getInstance().removeListener(activity.syncListener);
        AccountManager.getInstance();
        AccountManager.resumeAllTasks();
        Toast.makeText(activity, "初始化失败", Toast.LENGTH_LONG).show();
    }

    /**
     * Ends a failed download with the same cleanup order as the finish path. It then shows the
     * fail panel instead of the success panel and sets no counts or link. The arrow becomes
     * arrow_left, as on download success.
     */
    @Override
    public final void onDownloadFailed() {
        AccountManager.getInstance().removeListener(activity.syncListener);
        AccountManager.getInstance();
        AccountManager.resumeAllTasks();
        if (activity.confirmDialog != null && activity.confirmDialog.isShowing()) {
            activity.confirmDialog.dismiss();
        }
        LinearLayout llProcess = (LinearLayout) activity.findViewById(R.id.sync_process);
        llProcess.setVisibility(View.GONE);
        LinearLayout llFail = (LinearLayout) activity.findViewById(R.id.sync_fail);
        llFail.setVisibility(View.VISIBLE);
        if (activity.arrowAnimation.isRunning()) {
            activity.arrowAnimation.stop();
        }
        ImageView ivArrow = (ImageView) activity.findViewById(R.id.sync_arrow);
        ivArrow.setImageDrawable(activity.getResources().getDrawable(R.drawable.arrow_left));
        ImageView ivMobileFlag = (ImageView) activity.findViewById(R.id.sync_moblieflag);
        ivMobileFlag.setVisibility(View.GONE);
        ImageView ivEmailFlag = (ImageView) activity.findViewById(R.id.sync_emailflag);
        ivEmailFlag.setVisibility(View.GONE);

        activity.updateSyncState();
    }

    /**
     * Upload counterpart of onDownloadFailed, differing only in the arrow_right drawable.
     */
    @Override
    public final void onUploadFailed() {
        AccountManager.getInstance().removeListener(activity.syncListener);
        AccountManager.getInstance();
        AccountManager.resumeAllTasks();
        if (activity.confirmDialog != null && activity.confirmDialog.isShowing()) {
            activity.confirmDialog.dismiss();
        }
        LinearLayout llProcess = (LinearLayout) activity.findViewById(R.id.sync_process);
        llProcess.setVisibility(View.GONE);
        LinearLayout llFail = (LinearLayout) activity.findViewById(R.id.sync_fail);
        llFail.setVisibility(View.VISIBLE);
        if (activity.arrowAnimation.isRunning()) {
            activity.arrowAnimation.stop();
        }
        ImageView ivArrow = (ImageView) activity.findViewById(R.id.sync_arrow);
        ivArrow.setImageDrawable(activity.getResources().getDrawable(R.drawable.arrow_right));
        ImageView ivMobileFlag = (ImageView) activity.findViewById(R.id.sync_moblieflag);
        ivMobileFlag.setVisibility(View.GONE);
        ImageView ivEmailFlag = (ImageView) activity.findViewById(R.id.sync_emailflag);
        ivEmailFlag.setVisibility(View.GONE);

        activity.updateSyncState();
    }

    /**
     * Merge counterpart of onDownloadFailed, differing only in the arrow_sync drawable.
     */
    @Override
    public final void onMergeFailed() {
        AccountManager.getInstance().removeListener(activity.syncListener);
        AccountManager.getInstance();
        AccountManager.resumeAllTasks();
        if (activity.confirmDialog != null && activity.confirmDialog.isShowing()) {
            activity.confirmDialog.dismiss();
        }
        LinearLayout llProcess = (LinearLayout) activity.findViewById(R.id.sync_process);
        llProcess.setVisibility(View.GONE);
        LinearLayout llFail = (LinearLayout) activity.findViewById(R.id.sync_fail);
        llFail.setVisibility(View.VISIBLE);
        if (activity.arrowAnimation.isRunning()) {
            activity.arrowAnimation.stop();
        }
        ImageView ivArrow = (ImageView) activity.findViewById(R.id.sync_arrow);
        ivArrow.setImageDrawable(activity.getResources().getDrawable(R.drawable.arrow_sync));
        ImageView ivMobileFlag = (ImageView) activity.findViewById(R.id.sync_moblieflag);
        ivMobileFlag.setVisibility(View.GONE);
        ImageView ivEmailFlag = (ImageView) activity.findViewById(R.id.sync_emailflag);
        ivEmailFlag.setVisibility(View.GONE);

        // updateSyncState closes this failure path after the fail panel is shown, as it closes the
        // finish paths.
        activity.updateSyncState();
    }
}
