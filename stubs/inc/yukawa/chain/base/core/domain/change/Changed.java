/* Stand-in for the chain library's Changed (the real one can't be had): an entry that carries its last Change. */
package inc.yukawa.chain.base.core.domain.change;

public interface Changed {

    Change getChange();
}
