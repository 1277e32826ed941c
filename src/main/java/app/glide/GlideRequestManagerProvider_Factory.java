package app.glide;

import android.content.Context;

import app.di.Destination;
import com.bumptech.glide.RequestManager;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies a Glide RequestManager that loads through the destination's HTTP client, made by
 * GlideRequestFactory from the current context and destination.
 */
public final class GlideRequestManagerProvider_Factory implements Factory<RequestManager> {
    private final GlideRequestFactory module;
    private final Provider<Context> contextProvider;
    private final Provider<Destination> destinationItemProvider;

    public GlideRequestManagerProvider_Factory(GlideRequestFactory module, Provider<Context> contextProvider, Provider<Destination> destinationItemProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
        this.destinationItemProvider = destinationItemProvider;
    }

    @Override
    public RequestManager get() {
        return Preconditions.checkNotNull(module.createRequestManager(contextProvider.get(), destinationItemProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static GlideRequestManagerProvider_Factory create(GlideRequestFactory module, Provider<Context> contextProvider, Provider<Destination> destinationItemProvider) {
        return new GlideRequestManagerProvider_Factory(module, contextProvider, destinationItemProvider);
    }
}
