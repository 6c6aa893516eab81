package net.mivorio.dev622020.app687577;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.f.b_2;

/**
 * Placeholder Glide target that keeps its request in a RequestHolder and
 * ignores all load callbacks.
 */
public final class ClearingTarget<Z> implements com.bumptech.glide.f.b.i<Z> {
    /**
     * It is not null-checked, so a null holder makes e() and a(b_2) throw NullPointerException.
     */
    private RequestHolder request;

    public ClearingTarget(RequestHolder request) {
        this.request = request;
    }

    @Override
    public final b_2 e() {
        return request.getRequest();
    }

    @Override
    public final void a(b_2 request) {
        this.request.setRequest(request);
    }

    @Override
    public final void a(Exception e, Drawable placeholderDrawable) {
    }

    @Override
    public final void a(com.bumptech.glide.f.b.g cb) {
        // Passes Integer.MIN_VALUE for both arguments to cb.a and then always throws, so the
        // callback has already run when the exception reaches the caller.
        cb.a(Integer.MIN_VALUE, Integer.MIN_VALUE);
        throw new IllegalArgumentException("May need to properly implement getSize() in ClearingTarget. (Didn't expect this to get called!)");
    }

    @Override
    public final void a(Z resource, com.bumptech.glide.f.a.c<? super Z> glideAnimation) {
    }

    @Override
    public final void a(Drawable cleared) {
    }

    @Override
    public final void b(Drawable placeholder) {
    }

    @Override
    public final void b() {

    }

    @Override
    public final void c() {
    }

    @Override
    public final void d_() {

    }
}
