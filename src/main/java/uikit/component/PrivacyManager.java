/*
 * Runs the consent flow for the user agreement and the privacy policy through one shared
 * singleton. checkDeclareAndItems is the entry point: it shows the agreement dialog first, and
 * agreeing there opens the policy dialog. Each acceptance or revocation is sent to the server
 * through Api.agreePrivacy on a background task. Only the server's answer updates the two consent
 * flags, which are cached in fields and persisted through SystemInfo. A single OnAgreeListener is
 * told whether the whole flow ended in agreement, cancellation or revocation.
 */
package uikit.component;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.madv360.madv.R;

import foundation.api.Api;
import foundation.fds.HttpResult;
import foundation.helper.SystemInfo;

import module.model.BackgroundTaskHelper;
import module.utils.MultiLanguageUtil;

import uikit.component.base.BaseBottomDialog;
import uikit.component.base.BottomTextDialog;

public class PrivacyManager {

    /**
     * Created eagerly when the class loads, so every caller of getInstance shares the same cached
     * flags and listener.
     */
    private static final PrivacyManager INSTANCE = new PrivacyManager();

    /**
     * Holds only one listener at a time; each call to setOnAgreeListener replaces the previous
     * one, and every notification checks it for null.
     */
    private OnAgreeListener mOnAgreeListener;
    /**
     * A null value means the flag has not been read yet; the getter then loads it from SystemInfo
     * once and keeps it here.
     */
    private Boolean mUserAgreementStatus;
    private Boolean mPrivacyPolicyStatus;

    private PrivacyManager() {
    }

    public static PrivacyManager getInstance() {
        return INSTANCE;
    }

    public void setOnAgreeListener(OnAgreeListener agreeListener) {
        mOnAgreeListener = agreeListener;
    }

    /**
     * 修改用户协议状态
     *
     * @param status 用户是否统一协议，false:取消，true:同意。
     */
    public void switchUserAgreementStatus(boolean status) {
        // The cache and the persisted value are written together, so later getter calls never read
        // a stale value back from SystemInfo.
        mUserAgreementStatus = status;
        SystemInfo.setUserAgreementStatus(status);
    }

    /**
     * 修改隐私政策状态
     *
     * @param status 用户是否隐私政策，false:取消，true:同意。
     */
    public void switchPrivacyPolicyStatus(boolean status) {
        mPrivacyPolicyStatus = status;
        SystemInfo.setPrivacyPolicyStatus(status);
    }

    /**
     * Lazy read: the first call loads the stored value, and later calls return the cached one
     * until a switch method overwrites it.
     */
    public boolean getUserAgreementStatus() {
        if (mUserAgreementStatus == null) {
            mUserAgreementStatus = SystemInfo.getUserAgreementStatus();
        }
        return mUserAgreementStatus;
    }

    public boolean getPrivacyPolicyStatus() {
        if (mPrivacyPolicyStatus == null) {
            mPrivacyPolicyStatus = SystemInfo.getPrivacyPolicyStatus();
        }
        return mPrivacyPolicyStatus;
    }

    /**
     * Changes only the local flags and makes no server request, unlike revokeAll, which clears the
     * same flags only after the server accepts.
     */
    public void disagreeAll() {
        switchUserAgreementStatus(false);
        switchPrivacyPolicyStatus(false);
    }

    public void agreeAll() {
        switchUserAgreementStatus(true);
        switchPrivacyPolicyStatus(true);
    }

    /**
     * True only when both flags are true; for example, an accepted agreement with a policy still
     * unaccepted gives false, and checkDeclareAndItems then shows a dialog.
     */
    public boolean isAllOK() {
        return getUserAgreementStatus() && getPrivacyPolicyStatus();
    }

    /**
     * Reads the persisted tips flag, which checkDeclareAndItems sets to true every time it runs.
     */
    public boolean isPrivacyTips() {
        return SystemInfo.getPrivacyTips();
    }

    /**
     * 撤销申明
     */
    public void revokeAll(final Context context) {
        // Asks for confirmation first; only the positive button sends the revoke request, and the
        // negative button just closes the dialog.
        BottomTextDialog.obtain(context)
                .content(R.string.revoke_user_agreement_hint)
                .contentGravity(Gravity.START)
                .showTitle(false)
                .cancelAble(false)
                .negative(R.string.cancel)
                .positive(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The loading dialog is dismissed first in the callback, whether the
                        // request succeeded or failed.
                        final MyProgressDialog.LoadingDialogProxy loadingDialog = new
                                MyProgressDialog.LoadingDialogProxy(context, true);
                        BackgroundTaskHelper.exec(new BackgroundTaskHelper.Func<HttpResult>() {
                            @Override
                            public HttpResult run() {
                                return Api.getInstance().agreePrivacy(3);
                            }
                        }, new BackgroundTaskHelper.Callback1<HttpResult>() {
                            @Override
                            public void onCall(HttpResult httpResult) {
                                loadingDialog.dismiss();
                                // The local flags are cleared and onRevoke is called only after a
                                // successful response; a failure leaves both consents in place and
                                // only shows a network-error toast.
                                if (httpResult.isOk()) {
                                    switchUserAgreementStatus(false);
                                    switchPrivacyPolicyStatus(false);
                                    if (mOnAgreeListener != null) {
                                        mOnAgreeListener.onRevoke();
                                    }
                                } else {
                                    ToastUtil.toastShow(R.string
                                            .madv_network_error);
                                }
                            }
                        });
                    }
                })
                .show();
    }

    /**
     * Returns false without showing anything when the agreement is already accepted, which is how
     * checkDeclareAndItems knows to go straight to the policy dialog.
     */
    private boolean showUserAgreementDialog(final Context context) {
        return showUserAgreementDialog(context, R.string.declare_and_items_hint_for_privacy, new
                Func2<PrivacyDialog, Boolean>() {
                    @Override
                    public void call(final PrivacyDialog dialog, Boolean ok) {
                        // Clears the policy flag before the request, so the policy dialog shown
                        // after a successful agreement always opens, whatever its earlier state
                        // was.
                        switchPrivacyPolicyStatus(false);
                        if (ok) {
                            final MyProgressDialog.LoadingDialogProxy loadingDialog = new
                                    MyProgressDialog.LoadingDialogProxy(context, true);
                            BackgroundTaskHelper.exec(new BackgroundTaskHelper
                                            .Func<HttpResult>() {
                                        @Override
                                        public HttpResult run() {
                                            return Api.getInstance().agreePrivacy(2);
                                        }
                                    }, new BackgroundTaskHelper.Callback1<HttpResult>() {
                                        @Override
                                        public void onCall(final HttpResult httpResult) {
                                            loadingDialog.dismiss();
                                            // Stores the server's outcome, so a failed request
                                            // writes false even if the flag had been true.
                                            switchUserAgreementStatus(httpResult.isOk());
                                            if (httpResult.isOk()) {
                                                dialog.dismiss();
                                                // On success this dialog is closed and the policy
                                                // dialog opens next; on failure it stays open,
                                                // because dismissOnOkClick is false, so the user can
                                                // try again.
                                                showPrivacyPolicyDialog(context);
                                            } else {
                                                ToastUtil.toastShow(R.string.madv_network_error);
                                            }
                                        }
                                    }
                            );
                        } else {
                            // Cancelling ends the whole flow here: the policy dialog is never
                            // shown and the listener gets onCancel.
                            dialog.dismiss();
                            if (mOnAgreeListener != null) {
                                mOnAgreeListener.onCancel();
                            }
                        }
                    }
                });
    }

    /**
     * Shows a notice with only a confirm button, because the negative button is hidden, and it
     * cannot be dismissed by a cancel action.
     */
    private void showDisagreeDialog(final Context context) {
        BottomTextDialog.obtain(context)
                .content(R.string.user_agreement_disagree_hint)
                .showTitle(false)
                .cancelAble(false)
                .negativeVisibility(View.GONE)
                .positive(R.string.ok)
                .show();
    }

    /**
     * Second step of the flow; it shows nothing and returns false when the policy flag is already
     * true.
     */
    private boolean showPrivacyPolicyDialog(final Context context) {
        return showPrivacyDialog(context, R.string.declare_and_items_hint_for_first_time, new Func2<PrivacyDialog, Boolean>() {
            @Override
            public void call(final PrivacyDialog dialog, Boolean ok) {
                if (ok) {
                    final MyProgressDialog.LoadingDialogProxy loadingDialog = new MyProgressDialog.LoadingDialogProxy(context,
                            true);
                    BackgroundTaskHelper.exec(new BackgroundTaskHelper.Func<HttpResult>() {
                                @Override
                                public HttpResult run() {
                                    return Api.getInstance().agreePrivacy(1);
                                }
                            }, new BackgroundTaskHelper
                                    .Callback1<HttpResult>() {
                                @Override
                                public void onCall(final HttpResult httpResult) {
                                    loadingDialog.dismiss();
                                    // Only the server outcome stores the agreement, so a close
                                    // before it answers leaves the policy unaccepted.
                                    switchPrivacyPolicyStatus(httpResult.isOk());
                                    if (httpResult.isOk()) {
                                        dialog.dismiss();
                                        if (mOnAgreeListener != null) {
                                            mOnAgreeListener.onAgree();
                                        }
                                    } else {
                                        ToastUtil.toastShow(R.string
                                                .madv_network_error);
                                    }

                                }
                            }
                    );
                } else {
                    dialog.dismiss();
                    // On cancel the listener gets onCancel, while onAgree is sent only after the
                    // server confirms.
                    if (mOnAgreeListener != null) mOnAgreeListener.onCancel();
                }
                // 不论有没有提交同意签名，都表示首次弹出隐私政条款窗口。
                if (!ok) switchPrivacyPolicyStatus(false);
                // This flag is set on every button press, including cancel and a failed request,
                // and before the server has answered.
                SystemInfo.setShowPrivacyStuffDialogForFirstRunOrUpdate(true);
            }
        });
    }

    /**
     * The tips flag is set before the branch, so it is recorded even when both consents already
     * exist and no dialog appears.
     */
    public void checkDeclareAndItems(final Context context) {
        SystemInfo.setPrivacyTips(true);
        if (isAllOK()) {
            if (mOnAgreeListener != null) {
                mOnAgreeListener.onAgree();
            }
        } else {
            // The two dialogs are never shown at the same time: the policy dialog opens here only
            // when the agreement step shows nothing.
            if (!showUserAgreementDialog(context)) {
                showPrivacyPolicyDialog(context);
            }
        }
    }

    /**
     * The callback receives the dialog and the button choice, and it decides when the dialog
     * closes; with a null callback the buttons do nothing.
     */
    private boolean showUserAgreementDialog(final Context context, int declareResId, final Func2<PrivacyDialog, Boolean> func) {
        boolean show = false;
        if (!getUserAgreementStatus()) {
            final PrivacyDialog dialog = new PrivacyDialog(context);
            // Automatic dismissal on both buttons and cancelling are turned off, so the dialog
            // stays visible while a request runs and after a failure until the callback dismisses
            // it.
            dialog.content(declareResId)
                    .linkTitle(R.string.user_agreement, new View
                            .OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The context must be an Activity, because the link handler casts it;
                            // any other Context would throw when the link is tapped.
                            toUserAgreementPage((Activity) context);
                        }
                    })
                    .title(R.string.declare_and_items)
                    .cancelAble(false)
                    .dismissOnOkClick(false)
                    .dismissOnCancelClick(false)
                    .positive(R.string.agree, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (func != null) {
                                func.call(dialog, true);
                            }
                        }
                    })
                    .negative(R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (func != null) {
                                func.call(dialog, false);
                            }
                        }
                    })
                    .show();
            // Reached only when the dialog was built and shown, so the return value tells the
            // caller whether a dialog is now visible.
            show = true;
        }
        return show;
    }

    private boolean showPrivacyDialog(final Context context, int declareResId, final Func2<PrivacyDialog, Boolean> func) {
        boolean show = false;
        if (!getPrivacyPolicyStatus()) {
            final PrivacyDialog dialog = new PrivacyDialog(context);
            // Built the same way as the agreement dialog, but it is gated by the policy flag and
            // links to the policy page.
            dialog
                    .content(declareResId)
                    .linkTitle(R.string.privacy_policy, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toPrivacyPolicyPage((Activity) context);
                        }
                    })
                    .title(R.string.declare_and_items)
                    .cancelAble(false)
                    .dismissOnOkClick(false)
                    .dismissOnCancelClick(false)
                    .positive(R.string.agree, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (func != null) {
                                func.call(dialog, true);
                            }
                        }
                    })
                    .negative(R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (func != null) {
                                func.call(dialog, false);
                            }
                        }
                    })
                    .show();
            show = true;
        }
        return show;
    }

    /**
     * Shows the same text as showFeedbackDialog; the only difference is the negative button's
     * label, and the callback gets true for agree and false for the other button.
     */
    public void showRenderDialog(final Context context, final Func1<Boolean> func) {
        BottomTextDialog.obtain(context)
                .content(R.string.feedback_instruction)
                .title(R.string.reminder)
                .cancelAble(false)
                .positive(R.string.agree, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (func != null) {
                            func.call(true);
                        }
                    }
                })
                .negative(R.string.disagree, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (func != null) {
                            func.call(false);
                        }
                    }
                }).show();
    }

    private void toUserAgreementPage(Activity context) {
        // The agreement address is chosen per language by MultiLanguageUtil and opened in an
        // in-app web page titled with the protocol string.
        String urlUserAgreement = MultiLanguageUtil.getServerUserAgreement(context);
        Util.startActivityToWebPage(context, context.getString(R.string.madv_protocol_title),
                urlUserAgreement, null);
    }

    private void toPrivacyPolicyPage(Activity context) {
        String urlPrivacy = MultiLanguageUtil.getServerPrivacyItem(context);
        // Unlike the agreement page, this call passes a fixed fifth string argument to the web
        // page helper.
        Util.startActivityToWebPage(context, context.getString(R.string.privacy_item),
                urlPrivacy, null, "https://docs.example:8999/zh-cn4.pdf");
    }

    /**
     * Turns any TextView into a link to the agreement page; the Activity is held by the listener
     * for as long as the view keeps it.
     */
    public void setUserAgreementView(final Activity context, TextView tv) {
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toUserAgreementPage(context);
            }
        });
    }

    public void setPrivacyPolicyView(final Activity context, TextView tv) {
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toPrivacyPolicyPage(context);
            }
        });
    }
    
    /**
     * The dialog cannot be dismissed by a cancel action, so the callback runs only after one of
     * the two buttons is pressed.
     */
    public void showFeedbackDialog(final Context context, final Func1<Boolean> func) {
        BottomTextDialog.obtain(context)
                .content(R.string.feedback_instruction)
                .title(R.string.reminder)
                .cancelAble(false)
                .positive(R.string.agree, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (func != null) {
                            func.call(true);
                        }
                    }
                })
                .negative(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (func != null) {
                            func.call(false);
                        }
                    }
                }).show();
    }

    /**
     * Bottom dialog with a hint text, a tappable link title and a check view; the OK button works
     * only while the check view is selected.
     */
    private final class PrivacyDialog extends BaseBottomDialog {

        TextView tvHint;
        TextView tvLinkTitle;
        View ivCheck;

        PrivacyDialog(Context context) {
            super(context);
            // Gives the positive button a color state list, so its disabled state looks different
            // from its enabled state.
            positiveTextColorStateList(R.color.selector_color_primary_nd);
        }

        @Override
        protected View getContentView() {
            // Inflates the content layout and binds the hint, link and check views that content,
            // linkTitle and isChecked use later.
            View view = LayoutInflater.from(mContext).inflate(R.layout.view_dialog_content_declare_and_items, mContentViewContainer, false);
            tvHint = view.findViewById(R.id.tv_declare_hint);
            tvLinkTitle = view.findViewById(R.id.tv_link_title);
            ivCheck = view.findViewById(R.id.iv_check);
            ivCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap toggles the selected state and sets the OK button's enabled state
                    // to match, so unticking the box disables OK again.
                    v.setSelected(!v.isSelected());
                    mTvOk.setEnabled(v.isSelected());
                }
            });
            // OK starts disabled, so the agree callback cannot fire until the box has been ticked.
            mTvOk.setEnabled(false);
            return view;
        }

        /**
         * Uses tvHint, which getContentView assigns, so it works only after the content view has
         * been created.
         */
        public PrivacyDialog content(int resId) {
            tvHint.setText(resId);
            return this;
        }

        PrivacyDialog linkTitle(int resId, View.OnClickListener l) {
            tvLinkTitle.setText(resId);
            tvLinkTitle.setOnClickListener(l);
            return this;
        }


        /**
         * The check state is read from the view's selected flag, the same flag the tap handler
         * toggles.
         */
        boolean isChecked() {
            return ivCheck.isSelected();
        }
    }

    /**
     * onAgree fires after both consents are confirmed, or at once when they already exist;
     * onCancel fires when either dialog is cancelled; onRevoke fires after a successful server
     * revocation.
     */
    public interface OnAgreeListener {
        void onAgree();
        void onCancel();

        void onRevoke();
    }
}
