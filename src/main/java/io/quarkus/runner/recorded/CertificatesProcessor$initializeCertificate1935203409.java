/*
 * Validates the TLS certificates configured under quarkus.tls when the application starts, then
 * publishes the recorder's supplier for later startup tasks. deploy records the step name and
 * calls deploy_0 with an empty instance array. deploy_0 reads two values from the StartupContext:
 * the RuntimeValue under proxykey116 and the ShutdownContext. It passes both to
 * validateCertificates, then stores the supplier under proxykey119. The supplier is taken from the
 * same recorder, and only after validation has returned.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.tls.runtime.CertificateRecorder;
import io.quarkus.tls.runtime.config.TlsConfig;
import io.smallrye.config.SmallRyeConfig;

import java.util.HashSet;

import org.eclipse.microprofile.config.ConfigProvider;

public class CertificatesProcessor$initializeCertificate1935203409 implements StartupTask {

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("CertificatesProcessor.initializeCertificate");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] recordedInstances) {
        Object config = ((SmallRyeConfig) ConfigProvider.getConfig()).getConfigMapping(TlsConfig.class, "quarkus.tls");
        CertificateRecorder recorder = new CertificateRecorder();
        recorder.validateCertificates(new HashSet(),
                (TlsConfig) config,
                (RuntimeValue) context.getValue("proxykey116"),
                (ShutdownContext) context.getValue("io.quarkus.runtime.ShutdownContext"));
        {
            context.putValue("proxykey119", recorder.getSupplier());
        }
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }
}
