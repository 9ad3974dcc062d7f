// Stands in for the bidding module's enrolment flow (not that module, which is not part of this project): after a
// supplier's enrolment bill is saved, the flow hands the bill and the enrolment's success to its handlers in order.
// Here one handler, named by class, is run on one stored enrolment bill.
package standin;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.enroll.IPdsEnrollHandler;
import kd.scm.pds.common.enroll.PdsEnrollContext;

final class EnrollFlow {

    private EnrollFlow() {
    }

    /** CLASS=ENTITY:PK: loads the enrolment bill, and calls the handler with it and a successful enrolment. */
    static void run(String arg) {
        String[] pair = arg.split("=", 2);
        String[] bill = pair[1].split(":", 2);
        PdsEnrollContext context = new PdsEnrollContext();
        context.setBillObj(BusinessDataServiceHelper.loadSingle(Long.valueOf(bill[1]), bill[0]));
        if (context.getBillObj() == null) {
            throw new IllegalArgumentException("no " + pair[1]);
        }
        context.setSucced(true);
        IPdsEnrollHandler handler;
        try {
            handler = (IPdsEnrollHandler) Class.forName(pair[0]).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no enrolment handler " + pair[0], e);
        }
        handler.process(context);
    }
}
