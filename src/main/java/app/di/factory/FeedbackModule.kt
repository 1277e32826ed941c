/*
 * Provides feedback-reporting dependencies with no scope annotation, so Dagger calls these
 * providers anew on each request. The report API is built from the Retrofit named auth. The login,
 * logs and device interfaces are bound to their concrete implementations.
 */
package app.di.factory

import app.api2.ReportApi
import app.feedback.DeviceLogsProvider
import app.feedback.FeedbackLoginProvider
import app.feedback.FeedbackLogsProvider
import app.feedback.FeedbackSessionFactory
import dagger.Provides
import device.AndroidDeviceInfo
import device.DeviceInfo
import javax.inject.Named
import retrofit2.Retrofit

class FeedbackModule() {

    @Provides
    fun provideFeedbackApi(@Named("auth") retrofit: Retrofit): ReportApi {
        return retrofit.create(ReportApi::class.java)
    }

    @Provides
    fun provideReportProvider(reportProviderImpl: FeedbackSessionFactory): FeedbackLoginProvider =
            reportProviderImpl

    @Provides
    @JvmName("provideDevice")
    internal fun provideDevice(device: AndroidDeviceInfo): DeviceInfo = device

    @Provides
    fun provideLogsProvider(logsProvider: DeviceLogsProvider): FeedbackLogsProvider =
            logsProvider
}
