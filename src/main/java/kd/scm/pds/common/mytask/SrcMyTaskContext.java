/*
 * Mutable holder passed into SrcMyTaskFacade.ClarifyHandle. Callers set the task ids, the
 * no-benefit flag and the description beforehand, and the facade writes the outcome text back into
 * handleMessage.
 */
package kd.scm.pds.common.mytask;

import java.util.Set;

/**
 * 待办任务处理上下文：任务 id、申报内容和处理结果
 */
public class SrcMyTaskContext {

    private Set<Long> handleIds;
    private boolean isnobenifit;
    private String description;
    /**
     * Set by ClarifyHandle both on success and when no task is found, so callers read it after the
     * call returns, whatever the boolean result.
     */
    private String handleMessage;

    public Set<Long> getHandleIds() {
        return handleIds;
    }

    public void setHandleIds(Set<Long> handleIds) {
        this.handleIds = handleIds;
    }

    public boolean isIsnobenifit() {
        return isnobenifit;
    }

    public void setIsnobenifit(boolean isnobenifit) {
        this.isnobenifit = isnobenifit;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHandleMessage() {
        return handleMessage;
    }

    public void setHandleMessage(String handleMessage) {
        this.handleMessage = handleMessage;
    }
}
