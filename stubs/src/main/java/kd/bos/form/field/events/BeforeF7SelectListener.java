// Stand-in for the platform's kd.bos.form.field.events.BeforeF7SelectListener: told before a reference list opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent event);
}
