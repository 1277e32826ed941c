/*
 * Supplies an EncryptedArchiveOpener. get() pulls a ZalvaLixSetter from requestProvider, and the
 * static provideUseCase passes it to the module method, rejecting a null result.
 */
package app.di.factory;

import app.auth.EncryptedArchiveOpener;
import app.welrolix.ZalvaLixSetter;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies EncryptedArchiveOpener by passing an ZalvaLixSetter to
 * provideCloudDesktopArchiveAuthorizer.
 */
public final class UseCaseFactory implements Factory<EncryptedArchiveOpener> {
    private final DestinationModule module;
    /**
     * No ZalvaLixSetter is obtained until get() runs.
     */
    private final Provider<ZalvaLixSetter> requestProvider;

    public UseCaseFactory(DestinationModule m,
                          Provider<ZalvaLixSetter> r) {
		this.module = m;
        this.requestProvider = r;
    }

    public static UseCaseFactory create(DestinationModule m,
                                        Provider<ZalvaLixSetter> r) {
        return new UseCaseFactory(m, r);
    }

    public static EncryptedArchiveOpener provideUseCase(
            DestinationModule instance, ZalvaLixSetter request) {
        // An exception thrown by the module passes straight through; only a null return is
        // converted into a NullPointerException.
        return Preconditions.checkNotNull(instance.provideCloudDesktopArchiveAuthorizer(request),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public EncryptedArchiveOpener get() {
        return provideUseCase(module, requestProvider.get());
    }
}
