// Stand-in for the platform's kd.bos.entity.botp.runtime.DrawArgs: arguments of a draw (选单): the picked source bills converted for a target page.
package kd.bos.entity.botp.runtime;

public class DrawArgs extends AbstractConvertServiceArgs {
}
