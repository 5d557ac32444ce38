// Stand-in for the platform's kd.bos.base.BaseShowParameter: a basedata page.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {

    private static final long serialVersionUID = 1L;
}
