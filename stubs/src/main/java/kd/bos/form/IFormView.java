// Stand-in for the form platform's form view: a plain in-memory version, not the platform itself.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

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

    void showSuccessNotification(String message);

    /** Enables or disables entry fields on one row, or on every row with row -1. */
    void setEnable(Boolean enable, int row, String... keys);

    void showLoading(LocaleString text);

    void hideLoading();

    /** Asks the client to call back with this name when it has loaded the form. */
    void addClientCallBack(String name);

    /** Keys of custom controls: their control comes from the plug-ins' onGetControl. */
    void addCustomControls(String... keys);

    void updateView(String key);

    void sendFormAction(IFormView view);

    void showMessage(String message, String detail, MessageTypes messageType);

    /** Offers the file at this temporary-file URL to the user for download. */
    void download(String url);
}
