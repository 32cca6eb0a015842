/*
 * Builds the server-side registry of body readers and writers at startup. One recorder creates a
 * Serialisers instance and stores it in the StartupContext, then registers a series of
 * ResourceWriter and ResourceReader entries into it, each mapping a Java type name and a set of
 * media types to a bean factory for a handler class. deploy runs deploy_0 and then deploy_1 on one
 * context and a shared two-slot array; deploy_0 does every registration but the last and leaves a
 * half-built Object reader plus the recorder in that array for deploy_1 to finish. The context
 * must already hold a BeanContainer under proxykey144, because this class reads that key but never
 * writes it.
 */
package io.quarkus.runner.recorded;

import io.quarkus.arc.runtime.BeanContainer;
import io.quarkus.resteasy.reactive.server.runtime.ResteasyReactiveRecorder;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;

import jakarta.ws.rs.RuntimeType;

import java.util.ArrayList;

import org.jboss.resteasy.reactive.common.core.Serialisers;
import org.jboss.resteasy.reactive.common.model.ResourceReader;
import org.jboss.resteasy.reactive.spi.BeanFactory;

/**
 * Holds no fields of its own; all state between its methods travels either through StartupContext
 * keys or through the Object array that deploy creates and hands to both steps.
 */
public class ResteasyReactiveProcessor$serverSerializers1997124575 implements StartupTask {


    /**
     * Entry point of the startup task; the two step methods are public but are meant to be driven
     * from here, in this order, with the same context and array.
     */
    @Override
    public void deploy(StartupContext context) {
        // Records the step name on the context before any registration runs, so it is already set
        // if a later call in this task throws.
        context.setCurrentBuildStepName("ResteasyReactiveProcessor.serverSerializers");
        // Carries the last reader and the recorder from deploy_0 over to deploy_1
        Object[] holder = $quarkus$createArray();
        // Must run first: it fills both array slots and puts proxykey926 and proxykey963 into the
        // context, all of which deploy_1 reads.
        deploy_0(context, holder);
        // Run on an array left empty by a skipped deploy_0, the casts would yield null and the
        // first method call on holder[0] would throw a NullPointerException.
        deploy_1(context, holder);
    }

    /**
     * Creates the recorder, the Serialisers registry and every factory, then registers all entries
     * except the final Object reader. Each block follows the same shape: build a BeanFactory from
     * a handler class name and the BeanContainer, store it under a fresh context key, read it back
     * into a new entry, set media types, builtin, constraint and priority, then register the entry
     * under a type name.
     */
    public void deploy_0(StartupContext context, Object[] holder) {
        // This single recorder instance is used for every factory and registration in this method
        // and is passed on to deploy_1 through holder[1].
        ResteasyReactiveRecorder recorder = new ResteasyReactiveRecorder();
        // The registry is put under proxykey926 before anything else because every registerWriter
        // and registerReader call below reads it back from that key; all entries in this file go
        // into this one registry.
        context.putValue("proxykey926", recorder.createServerSerialisers());

        // proxykey144 is read here and in every block below but never written in this class, so an
        // earlier startup step must have placed the BeanContainer there. Each factory result gets
        // its own key, which the next lines read back.
        context.putValue("proxykey928", recorder.factory("org.jboss.resteasy.reactive.server.vertx.serializers.ServerVertxBufferMessageBodyWriter", (BeanContainer) context.getValue("proxykey144")));
        // First of the writer blocks; the Vert.x Buffer, Mutiny Buffer, Vert.x AsyncFile and
        // Mutiny AsyncFile writers that follow are built the same way and differ only in handler
        // class, factory key and registered type.
        org.jboss.resteasy.reactive.common.model.ResourceWriter resourceWriter876564604 = new org.jboss.resteasy.reactive.common.model.ResourceWriter();
        resourceWriter876564604.setMediaTypeStrings(java.util.Collections.singletonList("*/*"));
        resourceWriter876564604.setFactory((BeanFactory) context.getValue("proxykey928"));
        resourceWriter876564604.setBuiltin(true);
        // valueOf resolves the name to the SERVER enum constant; a name that matched no constant
        // would throw IllegalArgumentException at startup.
        resourceWriter876564604.setConstraint(RuntimeType.valueOf("SERVER"));
        // Every entry in this file uses 5000, so priority by itself never ranks one of these
        // entries above another; entries for the same type differ in media types and constraint
        // instead.
        resourceWriter876564604.setPriority(5000);
        // The target type is given as a fully qualified class name string rather than a Class
        // object.
        recorder.registerWriter((Serialisers) context.getValue("proxykey926"), "io.vertx.core.buffer.Buffer", resourceWriter876564604);

        // Separate entry for the Mutiny Buffer wrapper, registered under its own type name rather
        // than relying on the Vert.x Buffer entry above.
        context.putValue("proxykey929", recorder.factory("org.jboss.resteasy.reactive.server.vertx.serializers.ServerMutinyBufferMessageBodyWriter", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceWriter resourceWriter625603370 = new org.jboss.resteasy.reactive.common.model.ResourceWriter();
        resourceWriter625603370.setMediaTypeStrings(java.util.Collections.singletonList("*/*"));
        resourceWriter625603370.setFactory((BeanFactory) context.getValue("proxykey929"));
        resourceWriter625603370.setBuiltin(true);
        resourceWriter625603370.setConstraint(RuntimeType.valueOf("SERVER"));
        resourceWriter625603370.setPriority(5000);
        recorder.registerWriter((Serialisers) context.getValue("proxykey926"), "io.vertx.mutiny.core.buffer.Buffer", resourceWriter625603370);

        context.putValue("proxykey930", recorder.factory("org.jboss.resteasy.reactive.server.vertx.serializers.ServerVertxAsyncFileMessageBodyWriter", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceWriter resourceWriter1687236163 = new org.jboss.resteasy.reactive.common.model.ResourceWriter();
        resourceWriter1687236163.setMediaTypeStrings(java.util.Collections.singletonList("*/*"));
        resourceWriter1687236163.setFactory((BeanFactory) context.getValue("proxykey930"));
        resourceWriter1687236163.setBuiltin(true);
        resourceWriter1687236163.setConstraint(RuntimeType.valueOf("SERVER"));
        resourceWriter1687236163.setPriority(5000);
        recorder.registerWriter((Serialisers) context.getValue("proxykey926"), "io.vertx.core.file.AsyncFile", resourceWriter1687236163);

        // Mutiny counterpart of the AsyncFile writer, registered under the Mutiny type name.
        context.putValue("proxykey931", recorder.factory("org.jboss.resteasy.reactive.server.vertx.serializers.ServerMutinyAsyncFileMessageBodyWriter", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceWriter resourceWriter689661548 = new org.jboss.resteasy.reactive.common.model.ResourceWriter();
        resourceWriter689661548.setMediaTypeStrings(java.util.Collections.singletonList("*/*"));
        resourceWriter689661548.setFactory((BeanFactory) context.getValue("proxykey931"));
        resourceWriter689661548.setBuiltin(true);
        resourceWriter689661548.setConstraint(RuntimeType.valueOf("SERVER"));
        resourceWriter689661548.setPriority(5000);
        recorder.registerWriter((Serialisers) context.getValue("proxykey926"), "io.vertx.mutiny.core.file.AsyncFile", resourceWriter689661548);

        context.putValue("proxykey932", recorder.factory("io.quarkus.resteasy.reactive.jackson.runtime.serialisers.FullyFeaturedServerJacksonMessageBodyWriter", (BeanContainer) context.getValue("proxykey144")));

        org.jboss.resteasy.reactive.common.model.ResourceWriter resourceWriter753155019 = new org.jboss.resteasy.reactive.common.model.ResourceWriter();
        // JSON media types, shared by all Jackson and Vert.x JSON readers and writers below
        ArrayList<String> jsonMediaTypes = new ArrayList<>(3);
        jsonMediaTypes.add("application/json");
        jsonMediaTypes.add("application/x-ndjson");
        jsonMediaTypes.add("application/stream+json");
        // Media types come from the shared list, so this writer answers only for application/json,
        // application/x-ndjson and application/stream+json.
        resourceWriter753155019.setMediaTypeStrings(jsonMediaTypes);
        resourceWriter753155019.setFactory((BeanFactory) context.getValue("proxykey932"));
        resourceWriter753155019.setBuiltin(true);
        resourceWriter753155019.setConstraint(RuntimeType.valueOf("SERVER"));
        resourceWriter753155019.setPriority(5000);
        // Registered against java.lang.Object, so by type it covers any response class; the JSON
        // media type list is what restricts it.
        recorder.registerWriter((Serialisers) context.getValue("proxykey926"), "java.lang.Object", resourceWriter753155019);

        // Writer for the more specific Vert.x JsonArray type, using the same JSON media types as
        // the Jackson Object writer.
        context.putValue("proxykey933", recorder.factory("io.quarkus.resteasy.reactive.jackson.runtime.serialisers.vertx.VertxJsonArrayMessageBodyWriter", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceWriter resourceWriter1686211789 = new org.jboss.resteasy.reactive.common.model.ResourceWriter();
        resourceWriter1686211789.setMediaTypeStrings(jsonMediaTypes);
        resourceWriter1686211789.setFactory((BeanFactory) context.getValue("proxykey933"));
        resourceWriter1686211789.setBuiltin(true);
        resourceWriter1686211789.setConstraint(RuntimeType.valueOf("SERVER"));
        resourceWriter1686211789.setPriority(5000);
        recorder.registerWriter((Serialisers) context.getValue("proxykey926"), "io.vertx.core.json.JsonArray", resourceWriter1686211789);

        // Writer for Vert.x JsonObject, built like the JsonArray writer with the same shared media
        // type list.
        context.putValue("proxykey934", recorder.factory("io.quarkus.resteasy.reactive.jackson.runtime.serialisers.vertx.VertxJsonObjectMessageBodyWriter", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceWriter resourceWriter170527771 = new org.jboss.resteasy.reactive.common.model.ResourceWriter();
        resourceWriter170527771.setMediaTypeStrings(jsonMediaTypes);
        resourceWriter170527771.setFactory((BeanFactory) context.getValue("proxykey934"));
        resourceWriter170527771.setBuiltin(true);
        resourceWriter170527771.setConstraint(RuntimeType.valueOf("SERVER"));
        resourceWriter170527771.setPriority(5000);
        recorder.registerWriter((Serialisers) context.getValue("proxykey926"), "io.vertx.core.json.JsonObject", resourceWriter170527771);

        // First reader block. The Path reader uses QuarkusServerPathBodyHandler, while the Path
        // writer registered further down uses ServerPathBodyHandler, so reading and writing Path
        // go through different handler classes.
        context.putValue("proxykey935", recorder.factory("io.quarkus.resteasy.reactive.server.runtime.QuarkusServerPathBodyHandler", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceReader resourceReader1054114547 = new org.jboss.resteasy.reactive.common.model.ResourceReader();
        resourceReader1054114547.setMediaTypeStrings(java.util.Collections.singletonList("*/*"));
        resourceReader1054114547.setFactory((BeanFactory) context.getValue("proxykey935"));
        resourceReader1054114547.setBuiltin(true);
        resourceReader1054114547.setConstraint(RuntimeType.valueOf("SERVER"));
        resourceReader1054114547.setPriority(5000);
        // registerReader takes the same registry key and type-name form as registerWriter.
        recorder.registerReader((Serialisers) context.getValue("proxykey926"), "java.nio.file.Path", resourceReader1054114547);

        // Jackson reader for java.lang.Object, restricted to the JSON media types just like the
        // matching Jackson writer.
        context.putValue("proxykey936", recorder.factory("io.quarkus.resteasy.reactive.jackson.runtime.serialisers.FullyFeaturedServerJacksonMessageBodyReader", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceReader resourceReader1310383623 = new org.jboss.resteasy.reactive.common.model.ResourceReader();
        resourceReader1310383623.setMediaTypeStrings(jsonMediaTypes);
        resourceReader1310383623.setFactory((BeanFactory) context.getValue("proxykey936"));
        resourceReader1310383623.setBuiltin(true);
        resourceReader1310383623.setConstraint(RuntimeType.valueOf("SERVER"));
        resourceReader1310383623.setPriority(5000);
        recorder.registerReader((Serialisers) context.getValue("proxykey926"), "java.lang.Object", resourceReader1310383623);

        // Reader for Vert.x JsonArray bodies with the JSON media types.
        context.putValue("proxykey937", recorder.factory("io.quarkus.resteasy.reactive.jackson.runtime.serialisers.vertx.VertxJsonArrayMessageBodyReader", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceReader resourceReader1310383623_2 = new org.jboss.resteasy.reactive.common.model.ResourceReader();
        resourceReader1310383623_2.setMediaTypeStrings(jsonMediaTypes);
        resourceReader1310383623_2.setFactory((BeanFactory) context.getValue("proxykey937"));
        resourceReader1310383623_2.setBuiltin(true);
        resourceReader1310383623_2.setConstraint(RuntimeType.valueOf("SERVER"));
        resourceReader1310383623_2.setPriority(5000);
        recorder.registerReader((Serialisers) context.getValue("proxykey926"), "io.vertx.core.json.JsonArray", resourceReader1310383623_2);

        // Reader for Vert.x JsonObject bodies, the last of the six entries that share the JSON
        // media type list.
        context.putValue("proxykey938", recorder.factory("io.quarkus.resteasy.reactive.jackson.runtime.serialisers.vertx.VertxJsonObjectMessageBodyReader", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceReader resourceReader1310383623_3 = new org.jboss.resteasy.reactive.common.model.ResourceReader();
        resourceReader1310383623_3.setMediaTypeStrings(jsonMediaTypes);
        resourceReader1310383623_3.setFactory((BeanFactory) context.getValue("proxykey938"));
        resourceReader1310383623_3.setBuiltin(true);
        resourceReader1310383623_3.setConstraint(RuntimeType.valueOf("SERVER"));
        resourceReader1310383623_3.setPriority(5000);
        recorder.registerReader((Serialisers) context.getValue("proxykey926"), "io.vertx.core.json.JsonObject", resourceReader1310383623_3);

        // From here on the blocks make no setConstraint call. The String, Number, Boolean and
        // Character writers all use ServerStringMessageBodyHandler, but each gets its own factory
        // call and context key (proxykey939 to proxykey942).
        context.putValue("proxykey939", recorder.factory("org.jboss.resteasy.reactive.server.providers.serialisers.ServerStringMessageBodyHandler", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceWriter resourceWriter1580762544 = new org.jboss.resteasy.reactive.common.model.ResourceWriter();
        resourceWriter1580762544.setMediaTypeStrings(java.util.Collections.singletonList("text/plain"));
        resourceWriter1580762544.setFactory((BeanFactory) context.getValue("proxykey939"));
        resourceWriter1580762544.setBuiltin(true);
        resourceWriter1580762544.setPriority(5000);
        recorder.registerWriter((Serialisers) context.getValue("proxykey926"), "java.lang.String", resourceWriter1580762544);

        // Same handler class as the previous block with a new factory, this time registered for
        // java.lang.Number with text/plain.
        context.putValue("proxykey940", recorder.factory("org.jboss.resteasy.reactive.server.providers.serialisers.ServerStringMessageBodyHandler", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceWriter resourceWriter1580762544_2 = new org.jboss.resteasy.reactive.common.model.ResourceWriter();
        resourceWriter1580762544_2.setMediaTypeStrings(java.util.Collections.singletonList("text/plain"));
        resourceWriter1580762544_2.setFactory((BeanFactory) context.getValue("proxykey940"));
        resourceWriter1580762544_2.setBuiltin(true);
        resourceWriter1580762544_2.setPriority(5000);
        recorder.registerWriter((Serialisers) context.getValue("proxykey926"), "java.lang.Number", resourceWriter1580762544_2);

        // Boolean writer, again through ServerStringMessageBodyHandler and text/plain.
        context.putValue("proxykey941", recorder.factory("org.jboss.resteasy.reactive.server.providers.serialisers.ServerStringMessageBodyHandler", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceWriter resourceWriter1580762544_3 = new org.jboss.resteasy.reactive.common.model.ResourceWriter();
        resourceWriter1580762544_3.setMediaTypeStrings(java.util.Collections.singletonList("text/plain"));
        resourceWriter1580762544_3.setFactory((BeanFactory) context.getValue("proxykey941"));
        resourceWriter1580762544_3.setBuiltin(true);
        resourceWriter1580762544_3.setPriority(5000);
        recorder.registerWriter((Serialisers) context.getValue("proxykey926"), "java.lang.Boolean", resourceWriter1580762544_3);

        // Character writer, built like the Number and Boolean writers.
        context.putValue("proxykey942", recorder.factory("org.jboss.resteasy.reactive.server.providers.serialisers.ServerStringMessageBodyHandler", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceWriter resourceWriter1580762544_4 = new org.jboss.resteasy.reactive.common.model.ResourceWriter();
        resourceWriter1580762544_4.setMediaTypeStrings(java.util.Collections.singletonList("text/plain"));
        resourceWriter1580762544_4.setFactory((BeanFactory) context.getValue("proxykey942"));
        resourceWriter1580762544_4.setBuiltin(true);
        resourceWriter1580762544_4.setPriority(5000);
        recorder.registerWriter((Serialisers) context.getValue("proxykey926"), "java.lang.Character", resourceWriter1580762544_4);

        context.putValue("proxykey943", recorder.factory("org.jboss.resteasy.reactive.server.providers.serialisers.ServerStringMessageBodyHandler", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceWriter resourceWriter876564604_2 = new org.jboss.resteasy.reactive.common.model.ResourceWriter();
        resourceWriter876564604_2.setMediaTypeStrings(java.util.Collections.singletonList("*/*"));
        resourceWriter876564604_2.setFactory((BeanFactory) context.getValue("proxykey943"));
        resourceWriter876564604_2.setBuiltin(true);
        resourceWriter876564604_2.setPriority(5000);
        // Registered after the Jackson Object writer; both go into the same registry under
        // java.lang.Object.
        recorder.registerWriter((Serialisers) context.getValue("proxykey926"), "java.lang.Object", resourceWriter876564604_2);

        // Character-array writer with text/plain, using its own handler class.
        context.putValue("proxykey944", recorder.factory("org.jboss.resteasy.reactive.server.providers.serialisers.ServerCharArrayMessageBodyHandler", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceWriter resourceWriter1580762544_5 = new org.jboss.resteasy.reactive.common.model.ResourceWriter();
        resourceWriter1580762544_5.setMediaTypeStrings(java.util.Collections.singletonList("text/plain"));
        resourceWriter1580762544_5.setFactory((BeanFactory) context.getValue("proxykey944"));
        resourceWriter1580762544_5.setBuiltin(true);
        resourceWriter1580762544_5.setPriority(5000);
        // "[C" is the JVM binary name for char[], the form Class.getName returns for array types.
        recorder.registerWriter((Serialisers) context.getValue("proxykey926"), "[C", resourceWriter1580762544_5);

        context.putValue("proxykey945", recorder.factory("org.jboss.resteasy.reactive.server.providers.serialisers.ServerByteArrayMessageBodyHandler", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceWriter resourceWriter1580762544_6 = new org.jboss.resteasy.reactive.common.model.ResourceWriter();
        resourceWriter1580762544_6.setMediaTypeStrings(java.util.Collections.singletonList("*/*"));
        resourceWriter1580762544_6.setFactory((BeanFactory) context.getValue("proxykey945"));
        resourceWriter1580762544_6.setBuiltin(true);
        resourceWriter1580762544_6.setPriority(5000);
        // "[B" is the JVM binary name for byte[].
        recorder.registerWriter((Serialisers) context.getValue("proxykey926"), "[B", resourceWriter1580762544_6);

        // Form writer limited to application/x-www-form-urlencoded.
        context.putValue("proxykey946", recorder.factory("org.jboss.resteasy.reactive.server.providers.serialisers.ServerFormUrlEncodedProvider", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceWriter resourceWriter1580762544_7 = new org.jboss.resteasy.reactive.common.model.ResourceWriter();
        resourceWriter1580762544_7.setMediaTypeStrings(java.util.Collections.singletonList("application/x-www-form-urlencoded"));
        resourceWriter1580762544_7.setFactory((BeanFactory) context.getValue("proxykey946"));
        resourceWriter1580762544_7.setBuiltin(true);
        resourceWriter1580762544_7.setPriority(5000);
        // Registered for MultivaluedMap, so a MultivaluedMap body only matches this writer under
        // the form media type.
        recorder.registerWriter((Serialisers) context.getValue("proxykey926"), "jakarta.ws.rs.core.MultivaluedMap", resourceWriter1580762544_7);

        // InputStream writer; the same handler class is registered again as the InputStream reader
        // further down, with a separate factory.
        context.putValue("proxykey947", recorder.factory("org.jboss.resteasy.reactive.server.providers.serialisers.ServerInputStreamMessageBodyHandler", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceWriter resourceWriter876564604_3 = new org.jboss.resteasy.reactive.common.model.ResourceWriter();
        resourceWriter876564604_3.setMediaTypeStrings(java.util.Collections.singletonList("*/*"));
        resourceWriter876564604_3.setFactory((BeanFactory) context.getValue("proxykey947"));
        resourceWriter876564604_3.setBuiltin(true);
        resourceWriter876564604_3.setPriority(5000);
        recorder.registerWriter((Serialisers) context.getValue("proxykey926"), "java.io.InputStream", resourceWriter876564604_3);

        context.putValue("proxykey948", recorder.factory("org.jboss.resteasy.reactive.server.providers.serialisers.StreamingOutputMessageBodyWriter", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceWriter resourceWriter876564604_4 = new org.jboss.resteasy.reactive.common.model.ResourceWriter();
        resourceWriter876564604_4.setMediaTypeStrings(java.util.Collections.singletonList("*/*"));
        resourceWriter876564604_4.setFactory((BeanFactory) context.getValue("proxykey948"));
        resourceWriter876564604_4.setBuiltin(true);
        resourceWriter876564604_4.setPriority(5000);
        recorder.registerWriter((Serialisers) context.getValue("proxykey926"), "jakarta.ws.rs.core.StreamingOutput", resourceWriter876564604_4);

        // Reader-typed writer; ServerReaderBodyHandler is also used for the java.io.Reader reader
        // below.
        context.putValue("proxykey949", recorder.factory("org.jboss.resteasy.reactive.server.providers.serialisers.ServerReaderBodyHandler", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceWriter resourceWriter876564604_5 = new org.jboss.resteasy.reactive.common.model.ResourceWriter();
        resourceWriter876564604_5.setMediaTypeStrings(java.util.Collections.singletonList("*/*"));
        resourceWriter876564604_5.setFactory((BeanFactory) context.getValue("proxykey949"));
        resourceWriter876564604_5.setBuiltin(true);
        resourceWriter876564604_5.setPriority(5000);
        recorder.registerWriter((Serialisers) context.getValue("proxykey926"), "java.io.Reader", resourceWriter876564604_5);

        // File writer uses ServerFileBodyHandler, whereas the File reader below uses
        // QuarkusServerFileBodyHandler.
        context.putValue("proxykey950", recorder.factory("org.jboss.resteasy.reactive.server.providers.serialisers.ServerFileBodyHandler", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceWriter resourceWriter876564604_6 = new org.jboss.resteasy.reactive.common.model.ResourceWriter();
        resourceWriter876564604_6.setMediaTypeStrings(java.util.Collections.singletonList("*/*"));
        resourceWriter876564604_6.setFactory((BeanFactory) context.getValue("proxykey950"));
        resourceWriter876564604_6.setBuiltin(true);
        resourceWriter876564604_6.setPriority(5000);
        recorder.registerWriter((Serialisers) context.getValue("proxykey926"), "java.io.File", resourceWriter876564604_6);

        context.putValue("proxykey951", recorder.factory("org.jboss.resteasy.reactive.server.providers.serialisers.ServerFilePartBodyHandler", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceWriter resourceWriter876564604_7 = new org.jboss.resteasy.reactive.common.model.ResourceWriter();
        resourceWriter876564604_7.setMediaTypeStrings(java.util.Collections.singletonList("*/*"));
        resourceWriter876564604_7.setFactory((BeanFactory) context.getValue("proxykey951"));
        resourceWriter876564604_7.setBuiltin(true);
        resourceWriter876564604_7.setPriority(5000);
        recorder.registerWriter((Serialisers) context.getValue("proxykey926"), "org.jboss.resteasy.reactive.FilePart", resourceWriter876564604_7);

        // Multipart writer limited to multipart/form-data.
        context.putValue("proxykey952", recorder.factory("org.jboss.resteasy.reactive.server.core.multipart.MultipartMessageBodyWriter", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceWriter resourceWriter948505017 = new org.jboss.resteasy.reactive.common.model.ResourceWriter();
        resourceWriter948505017.setMediaTypeStrings(java.util.Collections.singletonList("multipart/form-data"));
        resourceWriter948505017.setFactory((BeanFactory) context.getValue("proxykey952"));
        resourceWriter948505017.setBuiltin(true);
        resourceWriter948505017.setPriority(5000);
        // Registered for MultipartFormDataOutput only.
        recorder.registerWriter((Serialisers) context.getValue("proxykey926"), "org.jboss.resteasy.reactive.server.multipart.MultipartFormDataOutput", resourceWriter948505017);

        // Path writer; pairs with the Path reader registered near the start but uses a different
        // handler class.
        context.putValue("proxykey953", recorder.factory("org.jboss.resteasy.reactive.server.providers.serialisers.ServerPathBodyHandler", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceWriter resourceWriter876564604_8 = new org.jboss.resteasy.reactive.common.model.ResourceWriter();
        resourceWriter876564604_8.setMediaTypeStrings(java.util.Collections.singletonList("*/*"));
        resourceWriter876564604_8.setFactory((BeanFactory) context.getValue("proxykey953"));
        resourceWriter876564604_8.setBuiltin(true);
        resourceWriter876564604_8.setPriority(5000);
        recorder.registerWriter((Serialisers) context.getValue("proxykey926"), "java.nio.file.Path", resourceWriter876564604_8);

        context.putValue("proxykey954", recorder.factory("org.jboss.resteasy.reactive.server.providers.serialisers.ServerPathPartBodyHandler", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceWriter resourceWriter876564604_9 = new org.jboss.resteasy.reactive.common.model.ResourceWriter();
        resourceWriter876564604_9.setMediaTypeStrings(java.util.Collections.singletonList("*/*"));
        resourceWriter876564604_9.setFactory((BeanFactory) context.getValue("proxykey954"));
        resourceWriter876564604_9.setBuiltin(true);
        resourceWriter876564604_9.setPriority(5000);
        recorder.registerWriter((Serialisers) context.getValue("proxykey926"), "org.jboss.resteasy.reactive.PathPart", resourceWriter876564604_9);

        context.putValue("proxykey955", recorder.factory("org.jboss.resteasy.reactive.server.providers.serialisers.ServerStringMessageBodyHandler", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceReader resourceReader1580762544 = new org.jboss.resteasy.reactive.common.model.ResourceReader();
        resourceReader1580762544.setMediaTypeStrings(java.util.Collections.singletonList("*/*"));
        resourceReader1580762544.setFactory((BeanFactory) context.getValue("proxykey955"));
        resourceReader1580762544.setBuiltin(true);
        resourceReader1580762544.setPriority(5000);
        recorder.registerReader((Serialisers) context.getValue("proxykey926"), "java.lang.String", resourceReader1580762544);

        // Boolean reader has its own handler class and only accepts text/plain.
        context.putValue("proxykey956", recorder.factory("org.jboss.resteasy.reactive.server.providers.serialisers.ServerBooleanMessageBodyHandler", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceReader resourceReader1580762544_2 = new org.jboss.resteasy.reactive.common.model.ResourceReader();
        resourceReader1580762544_2.setMediaTypeStrings(java.util.Collections.singletonList("text/plain"));
        resourceReader1580762544_2.setFactory((BeanFactory) context.getValue("proxykey956"));
        resourceReader1580762544_2.setBuiltin(true);
        resourceReader1580762544_2.setPriority(5000);
        recorder.registerReader((Serialisers) context.getValue("proxykey926"), "java.lang.Boolean", resourceReader1580762544_2);

        // Character reader with its own handler class and text/plain.
        context.putValue("proxykey957", recorder.factory("org.jboss.resteasy.reactive.server.providers.serialisers.ServerCharacterMessageBodyHandler", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceReader resourceReader1580762544_3 = new org.jboss.resteasy.reactive.common.model.ResourceReader();
        resourceReader1580762544_3.setMediaTypeStrings(java.util.Collections.singletonList("text/plain"));
        resourceReader1580762544_3.setFactory((BeanFactory) context.getValue("proxykey957"));
        resourceReader1580762544_3.setBuiltin(true);
        resourceReader1580762544_3.setPriority(5000);
        recorder.registerReader((Serialisers) context.getValue("proxykey926"), "java.lang.Character", resourceReader1580762544_3);

        // Number reader uses ServerNumberMessageBodyHandler, while the Number writer above goes
        // through ServerStringMessageBodyHandler.
        context.putValue("proxykey958", recorder.factory("org.jboss.resteasy.reactive.server.providers.serialisers.ServerNumberMessageBodyHandler", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceReader resourceReader1580762544_4 = new org.jboss.resteasy.reactive.common.model.ResourceReader();
        resourceReader1580762544_4.setMediaTypeStrings(java.util.Collections.singletonList("text/plain"));
        resourceReader1580762544_4.setFactory((BeanFactory) context.getValue("proxykey958"));
        resourceReader1580762544_4.setBuiltin(true);
        resourceReader1580762544_4.setPriority(5000);
        recorder.registerReader((Serialisers) context.getValue("proxykey926"), "java.lang.Number", resourceReader1580762544_4);

        context.putValue("proxykey959", recorder.factory("org.jboss.resteasy.reactive.server.providers.serialisers.ServerInputStreamMessageBodyHandler", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceReader resourceReader876564604 = new org.jboss.resteasy.reactive.common.model.ResourceReader();
        resourceReader876564604.setMediaTypeStrings(java.util.Collections.singletonList("*/*"));
        resourceReader876564604.setFactory((BeanFactory) context.getValue("proxykey959"));
        resourceReader876564604.setBuiltin(true);
        resourceReader876564604.setPriority(5000);
        recorder.registerReader((Serialisers) context.getValue("proxykey926"), "java.io.InputStream", resourceReader876564604);

        context.putValue("proxykey960", recorder.factory("org.jboss.resteasy.reactive.server.providers.serialisers.ServerReaderBodyHandler", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceReader resourceReader876564604_2 = new org.jboss.resteasy.reactive.common.model.ResourceReader();
        resourceReader876564604_2.setMediaTypeStrings(java.util.Collections.singletonList("*/*"));
        resourceReader876564604_2.setFactory((BeanFactory) context.getValue("proxykey960"));
        resourceReader876564604_2.setBuiltin(true);
        resourceReader876564604_2.setPriority(5000);
        recorder.registerReader((Serialisers) context.getValue("proxykey926"), "java.io.Reader", resourceReader876564604_2);

        // File reader through QuarkusServerFileBodyHandler.
        context.putValue("proxykey961", recorder.factory("io.quarkus.resteasy.reactive.server.runtime.QuarkusServerFileBodyHandler", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceReader resourceReader876564604_3 = new org.jboss.resteasy.reactive.common.model.ResourceReader();
        resourceReader876564604_3.setMediaTypeStrings(java.util.Collections.singletonList("*/*"));
        resourceReader876564604_3.setFactory((BeanFactory) context.getValue("proxykey961"));
        resourceReader876564604_3.setBuiltin(true);
        resourceReader876564604_3.setPriority(5000);
        recorder.registerReader((Serialisers) context.getValue("proxykey926"), "java.io.File", resourceReader876564604_3);

        context.putValue("proxykey962", recorder.factory("org.jboss.resteasy.reactive.server.providers.serialisers.ServerByteArrayMessageBodyHandler", (BeanContainer) context.getValue("proxykey144")));
        org.jboss.resteasy.reactive.common.model.ResourceReader resourceReader876564604_4 = new org.jboss.resteasy.reactive.common.model.ResourceReader();
        resourceReader876564604_4.setMediaTypeStrings(java.util.Collections.singletonList("*/*"));
        resourceReader876564604_4.setFactory((BeanFactory) context.getValue("proxykey962"));
        resourceReader876564604_4.setBuiltin(true);
        resourceReader876564604_4.setPriority(5000);
        // Uses the same "[B" type name as the byte[] writer.
        recorder.registerReader((Serialisers) context.getValue("proxykey926"), "[B", resourceReader876564604_4);

        // The factory for the final reader is stored here but only read in deploy_1, which
        // therefore depends on this key being set first.
        context.putValue("proxykey963", recorder.factory("org.jboss.resteasy.reactive.server.providers.serialisers.ServerDefaultTextPlainBodyHandler", (BeanContainer) context.getValue("proxykey144")));
        // The last reader is only half built here: media types are set, and the factory, builtin
        // flag, constraint, priority and registration are left to deploy_1.
        org.jboss.resteasy.reactive.common.model.ResourceReader resourceReader1580762544_5 = new org.jboss.resteasy.reactive.common.model.ResourceReader();
        resourceReader1580762544_5.setMediaTypeStrings(java.util.Collections.singletonList("text/plain"));
        // Slot 0 carries the unfinished text/plain reader that deploy_1 completes and registers.
        holder[0] = resourceReader1580762544_5;
        // Slot 1 carries the recorder so deploy_1 registers through the same instance used for
        // every other entry.
        holder[1] = recorder;
    }

    /**
     * Finishes the reader from holder[0] with the factory under proxykey963, the builtin flag, the
     * SERVER constraint and priority 5000, then registers it for java.lang.Object in the
     * proxykey926 registry. That makes it the third Object entry, alongside the Jackson JSON
     * reader and set apart from it by its text/plain media type.
     */
    public void deploy_1(StartupContext context, Object[] holder) {

        ((ResourceReader) holder[0]).setFactory((BeanFactory) context.getValue("proxykey963"));
        ((ResourceReader) holder[0]).setBuiltin(true);
        ((ResourceReader) holder[0]).setConstraint(RuntimeType.valueOf("SERVER"));
        ((ResourceReader) holder[0]).setPriority(5000);
        ((ResteasyReactiveRecorder) holder[1]).registerReader((Serialisers) context.getValue("proxykey926"), "java.lang.Object", (ResourceReader) holder[0]);
    }

    /**
     * Supplies the shared array; two slots are enough because only the reader and the recorder
     * cross from deploy_0 to deploy_1.
     */
    public Object[] $quarkus$createArray() {
        return new Object[2];
    }
}
