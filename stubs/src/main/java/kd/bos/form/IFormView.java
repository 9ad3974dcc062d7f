// Stand-in for the form platform's form view: a plain in-memory version, not the platform itself.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {

    String getPageId();

    String getEntityId();

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    <T> T getControl(String key);

    <T> T getService(Class<T> serviceType);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showTipNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void returnDataToParent(Object returnData);

    OperationResult invokeOperation(String operateKey);

    void close();

    /** Sends the value or rows of this field or control to the client again. */
    void updateView(String key);
}
