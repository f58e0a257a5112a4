/*
 * Drives a modal progress form that polls the task logs of one batch and shows how many have
 * finished. afterCreateNewData reads the batch id, starts the progress bar and takes a first
 * reading. After that, each onProgress tick re-reads the logs through refreshProgress. Once no
 * task is pending, or there is no batch id or no log, setComplete stops the bar and opens a modal
 * confirmation form with this form's custom params; closing that form closes this one. Closing
 * this form while tasks are still pending asks the user first, and the "canclose" page-cache flag
 * lets the second close go through.
 */
package kd.macc.pca.formplugin.progress;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.pca.common.consts.SettleProgressConsts;
import kd.macc.pca.lang.FormLang;

/**
 * @description <pre>
 *     1.关闭之前弹确认框
 *     2.当任务全部完成后弹确认验证页面
 * </pre>
 **/
public class SettlePriceProgressFormPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Name of the custom param that carries the batch id, and also the task-log field that the
     * queries filter on.
     */
    private static final String PARAM_BATCH_ID = "batchid";

    /**
     * 批次ID
     */
    private Long batchId;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        //注册进度条控制进度变化监听器
        ProgressBar progressBar = this.getControl("progressbar");
        // The control lookups are null-checked, so a form layout without these controls still
        // opens.
        if (progressBar != null) {
            progressBar.addProgressListener(this);
        }

        //注册按钮监听器
        Button btnOk = this.getControl("btnok");
        if (btnOk != null) {
            btnOk.addClickListener(this);
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Object batchIdObj = this.getView().getFormShowParameter().getCustomParam(PARAM_BATCH_ID);
        if (batchIdObj != null) {
            batchId = Long.parseLong(String.valueOf(batchIdObj));
        }

        //开启进度条进度同步
        this.startBar();

        this.refreshProgress();
    }


    @Override
    public void onProgress(ProgressEvent evt) {
        // The value returned by refreshProgress is handed back to the progress event, so the bar
        // and the label show the same number.
        int i = this.refreshProgress();
        evt.setProgress(i);
    }

    private int refreshProgress() {
        Long batchId = this.getBatchId();
        // With no batch there is nothing to wait for, so the form counts as finished right away.
        if (batchId == null) {
            this.setComplete();
            return SettleProgressConsts.ONE_HUNDRED;
        }
        DynamicObject[] taskLogs = BusinessDataServiceHelper.load("ism_tasklog",
                "taskstatus", new QFilter(PARAM_BATCH_ID, "=", batchId).toArray());
        int totalCount = taskLogs.length;
        // No log rows means the task is complete; this early return also keeps the division below
        // from dividing by zero.
        if (totalCount == 0) {
            this.setComplete();
            return SettleProgressConsts.ONE_HUNDRED;
        }
        //统计未结束的任务
        int pendingCount = 0;
        for (DynamicObject taskLog : taskLogs) {
            String status = taskLog.getString("taskstatus");
            if ("A".equals(status)) {
                pendingCount++;
            }
        }
        int completedCount = totalCount - pendingCount;
        // The multiplication comes before the integer division, so small fractions are not cut to
        // zero. For example, 7 finished out of 10 logs gives 7 × ONE_HUNDRED / 10.
        int percent = completedCount * SettleProgressConsts.ONE_HUNDRED / totalCount;

        ProgressBar bar = this.getControl("progressbar");
        bar.setPercent(percent);
        Label progress = this.getControl("progress");
        progress.setText(String.valueOf(percent));

        // Only logs with status "A" count as pending. Once none are left, the confirmation form is
        // opened on this tick.
        if (pendingCount == 0) {
            //全部任务已结束，弹出确认验证界面
            this.setComplete();
        }


        return percent;
    }

    /**
     * Stops polling first, so that no further ticks run while the confirmation form is open.
     */
    private void setComplete() {
        stopBar();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pca_settleconfirmresult");
        //将当前页面的参数传递给确认验证页面
        showParameter.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(FormLang.confirmValidateCaption());
        showParameter.setCloseCallBack(new CloseCallBack(this, "confirms"));
        this.getView().showForm(showParameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The callback id is not checked, so when any child form opened with this plugin as its
        // callback target closes, the progress form closes too.
        this.getView().close();
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // This flag is written by confirmCallBack once the user agrees, so the close it triggers
        // passes here without asking again.
        String canClose = this.getView().getPageCache().get("canclose");
        if (Boolean.parseBoolean(canClose)) {
            //允许关闭窗口
            return;
        }
        Long batchId = this.getBatchId();
        // Without a batch id there is nothing to query, so closing is allowed.
        if (batchId == null) {
            return;
        }
        //查询是否有未结束的任务
        boolean hasPending = hasPendingTask(batchId);
        if (hasPending) {
            this.getView().showConfirm(
                    ResManager.loadKDString("当前操作还未执行完成，关闭进度条后，操作会转入后台执行，是否继续？",
                            "SettleProgressFormPlugin_5", "macc-pca-mservice-api"),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("close_confirm", this));
            //停止进度
            stopBar();
            // The close is cancelled and the bar stays stopped until the user answers the confirm
            // box.
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if ("close_confirm".equals(evt.getCallBackId())) {
            // On Yes, the flag is set before calling close again, because close runs beforeClosed
            // again. On Cancel, polling resumes.
            if (evt.getResult() == MessageBoxResult.Yes) {
                this.getView().getPageCache().put("canclose", "true");
                this.getView().close();
            } else if (evt.getResult() == MessageBoxResult.Cancel) {
                //开启进度条
                startBar();
            }
        }
    }

    /**
     * Asks only for ids of logs in status "A" for this batch. One such row is enough to count as
     * pending.
     */
    private boolean hasPendingTask(Long batchId) {
        DynamicObject[] pendingLogs = BusinessDataServiceHelper.load("ism_tasklog", "id", new QFilter[]{
                new QFilter(PARAM_BATCH_ID, "=", batchId),
                new QFilter("taskstatus", "=", "A")
        });
        return pendingLogs.length > 0;
    }

    private void startBar() {
        ProgressBar bar = this.getControl("progressbar");
        if (bar != null) {
            bar.start();
        }
    }

    private void stopBar() {
        ProgressBar bar = this.getControl("progressbar");
        if (bar != null) {
            bar.stop();
        }
    }

    /**
     * Parses the custom param at most once, the first time batchId is still null, and then reuses
     * the cached value.
     */
    private Long getBatchId() {
        if (batchId == null) {
            Object batchIdObj = this.getView().getFormShowParameter().getCustomParam(PARAM_BATCH_ID);
            if (batchIdObj != null) {
                batchId = Long.parseLong(String.valueOf(batchIdObj));
            }
        }
        return batchId;
    }
}
