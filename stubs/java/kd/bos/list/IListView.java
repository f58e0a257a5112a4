// Stand-in of the host platform's list view.
package kd.bos.list;

import java.util.List;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    List<Long> getSelectedMainOrgIds();

    String getBillFormId();
}
