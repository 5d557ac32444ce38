// Stand-in for the platform's kd.bos.entity.botp.runtime.BeforeDrawArgs: arguments of a the check before a draw's source list opens.
package kd.bos.entity.botp.runtime;

public class BeforeDrawArgs extends AbstractConvertServiceArgs {
}
