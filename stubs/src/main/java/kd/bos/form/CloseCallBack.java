// Stand-in for the platform's kd.bos.form.CloseCallBack: what a shown form calls back when it closes (only handed along here).
package kd.bos.form;

import java.io.Serializable;

public class CloseCallBack implements Serializable {

    private static final long serialVersionUID = 1L;
}
