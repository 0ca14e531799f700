package com.zenvinix.mobile.podibusiness.custom;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Every override only narrows the return type, so chained calls keep the CustomRequestOptions
 * type. Each cast assumes super returns this object or a copy of the same class.
 */
public final class CustomRequestOptions extends RequestOptions implements Cloneable {

    @Override
    public CustomRequestOptions apply(BaseRequestOptions<?> options) {
        // CustomRequestManager.u calls this on a fresh instance to turn plain RequestOptions into
        // this type.
        return (CustomRequestOptions) super.apply(options);
    }

    @Override
    public CustomRequestOptions clone() {
        return (CustomRequestOptions) super.clone();
    }

    @Override
    public CustomRequestOptions O() {
        return (CustomRequestOptions) super.O();
    }

    @Override
    public CustomRequestOptions P() {
        return (CustomRequestOptions) super.P();
    }

    @Override
    public CustomRequestOptions override(int width, int height) {
        return (CustomRequestOptions) super.override(width, height);
    }

    @Override
    public CustomRequestOptions T(Drawable imageAssetId) {
        return (CustomRequestOptions) super.T(imageAssetId);
    }

    @Override
    public CustomRequestOptions priority(Priority priority) {
        return (CustomRequestOptions) super.priority(priority);
    }

    @Override
    public <Y> CustomRequestOptions set(Option<Y> option, Y value) {
        return (CustomRequestOptions) super.set(option, value);
    }

    @Override
    public CustomRequestOptions signature(Key signature) {
        return (CustomRequestOptions) super.signature(signature);
    }

    @Override
    public CustomRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (CustomRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public CustomRequestOptions f0(boolean useUnlimitedSourceGeneratorsPool) {
        return (CustomRequestOptions) super.f0(useUnlimitedSourceGeneratorsPool);
    }

    @Override
    public CustomRequestOptions g0(Transformation<Bitmap> transformation) {
        return (CustomRequestOptions) super.g0(transformation);
    }

    @Override
    public CustomRequestOptions l0(boolean isTransformationRequired) {
        return (CustomRequestOptions) super.l0(isTransformationRequired);
    }

    @Override
    public CustomRequestOptions b() {
        return (CustomRequestOptions) super.b();
    }

    @Override
    public CustomRequestOptions decode(Class<?> decodeClass) {
        return (CustomRequestOptions) super.decode(decodeClass);
    }

    @Override
    public CustomRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (CustomRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public CustomRequestOptions downsample(DownsampleStrategy downsampleStrategy) {
        return (CustomRequestOptions) super.downsample(downsampleStrategy);
    }

    @Override
    public CustomRequestOptions g(int errorId) {
        return (CustomRequestOptions) super.g(errorId);
    }

    /**
     * Returns this instead of casting super's result, so the chain stays on this instance whatever
     * super returns.
     */
    @Override
    public CustomRequestOptions M() {
        super.M();
        return this;
    }

    @Override
    public CustomRequestOptions N() {
        return (CustomRequestOptions) super.N();
    }

}
