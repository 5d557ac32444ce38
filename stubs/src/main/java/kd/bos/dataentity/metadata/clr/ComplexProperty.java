// Stand-in for the platform's kd.bos.dataentity.metadata.clr.ComplexProperty: marks a property holding one object.
package kd.bos.dataentity.metadata.clr;

public interface ComplexProperty {
}
