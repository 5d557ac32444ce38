// Stand-in for the platform's kd.bos.dataentity.metadata.clr.CollectionProperty: marks a property holding rows.
package kd.bos.dataentity.metadata.clr;

public interface CollectionProperty {
}
