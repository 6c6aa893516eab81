package net.mivorio.dev622020.app687577;

/** What hosts a banner's animations; the banner holds one but calls none of it yet. */
public interface AnimationHost {
}
