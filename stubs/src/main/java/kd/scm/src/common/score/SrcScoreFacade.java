// Stand-in for the sourcing module's score facade (another module of the application, not this project's):
// the score input of a row that is already scored is locked.
package kd.scm.src.common.score;

import kd.bos.form.IFormView;

public class SrcScoreFacade {

    public static void inputControl(IFormView view, int row) {
        view.setEnable(Boolean.FALSE, row, "value");
    }
}
