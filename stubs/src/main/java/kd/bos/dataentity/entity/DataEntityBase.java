// Stand-in for the platform's kd.bos.dataentity.entity.DataEntityBase: base of data entities.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public abstract class DataEntityBase implements Serializable {

    public abstract Object getPkValue();
}
