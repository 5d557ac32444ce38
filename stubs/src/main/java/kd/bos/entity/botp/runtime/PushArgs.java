// Stand-in for the platform's kd.bos.entity.botp.runtime.PushArgs: arguments of a push (下推): new target bills from the picked source bills.
package kd.bos.entity.botp.runtime;

public class PushArgs extends AbstractConvertServiceArgs {
}
