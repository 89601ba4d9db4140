package io.toro.martini.web;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.apache.catalina.loader.ParallelWebappClassLoader;
import org.apache.catalina.loader.WebappClassLoaderBase;

/**
 * Immutable configuration of a web application to be deployed in a servlet
 * container.
 *
 */
public final class WebAppConfig {
    private final ClassLoader classloader;
    private final Class<? extends WebappClassLoaderBase> webappClassloaderClass;
    private final String packageName;
    private final String contextPath;
    private final Path webDirectoryFolder;
    private final Collection<String> applicationListenerClassNames;
    private final CatalinaContextPostProcessor postProcessor;

    /**
     * Initialise immutable config.
     *
     * @param builder
     *            the builder for configurations
     */
    private WebAppConfig(final Builder builder) {
        // Each mandatory field fails fast with a NullPointerException that names the missing
        // field.
        String errorMsg = "%s is null";
        this.classloader = Objects.requireNonNull(builder.classloader, String.format(errorMsg, "classloader"));
        this.webappClassloaderClass = Objects.requireNonNull(builder.webappClassloaderClass,
                                                             String.format(errorMsg, "webAppClassloaderClass"));
        this.packageName = Objects.requireNonNull(builder.packageName, String.format(errorMsg, "packageName"));
        // contextPath is checked for null only; an empty string passes.
        this.contextPath = Objects.requireNonNull(builder.contextPath, String.format(errorMsg, "contextPath"));
        this.webDirectoryFolder = Objects.requireNonNull(builder.webDirectoryFolder,
                                                         String.format(errorMsg, "webDirectoryFolder"));
        // A defensive copy, so adding listener names to the builder later does not change this
        // config.
        this.applicationListenerClassNames = new ArrayList<>(builder.applicationListenerClassNames);
        // A null post-processor becomes a no-op lambda, so getContextPostProcessor never returns
        // null.
        this.postProcessor = builder.postProcessor == null ? (context -> {
                               }) : builder.postProcessor;

    }

    /**
     * Gets the application specific classloader.
     *
     * @return the class loader
     */
    public ClassLoader getClassloader() {
        return classloader;
    }

    /**
     * The tomcat WebappClassloaderBase class for the web application.
     *
     * @return the class
     */
    public Class<? extends WebappClassLoaderBase> getWebappClassloaderClass() {
        return webappClassloaderClass;
    }

    /**
     * Used to add other configurations.
     *
     * @return the context provider post process
     */
    public CatalinaContextPostProcessor getContextPostProcessor() {
        return postProcessor;
    }

    /**
     * Gets the name of the package that should be scanned for resources.
     *
     * @return the package name
     */
    public String getPackageName() {
        return this.packageName;
    }

    /**
     * Gets the web-app context-path.
     *
     * @return the context path
     */
    public String getContextPath() {
        return this.contextPath;
    }

    /**
     * Gets the web-directory folder associated with the webapp configuration.
     * Web directory folder will contain directories like [WEB-INF/classes,
     * WEB-INF/jsp].
     *
     * @return the web directory location
     */
    public Path getWebDirectoryFolder() {
        return this.webDirectoryFolder;
    }

    /**
     * Gets the application-specific Application-Listener Classes.
     *
     * @return the application listener class names
     */
    public Collection<String> getApplicationListenerClassNames() {
        // A read-only view over the private copy; callers cannot add listeners after build.
        return Collections.unmodifiableCollection(this.applicationListenerClassNames);
    }

    @Override
    public int hashCode() {
        // The post-processor is left out of hashCode, matching equals, because lambdas have
        // identity equality.
        return Objects.hash(classloader, webappClassloaderClass, packageName, contextPath, webDirectoryFolder,
                            applicationListenerClassNames);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        WebAppConfig other = (WebAppConfig) obj;
        // Configs that differ only in post-processor compare equal; listener order matters because
        // it is a list.
        return Objects.equals(classloader, other.classloader)
               && Objects.equals(webappClassloaderClass, other.webappClassloaderClass)
               && Objects.equals(packageName, other.packageName) && Objects.equals(contextPath, other.contextPath)
               && Objects.equals(webDirectoryFolder, other.webDirectoryFolder)
               && Objects.equals(applicationListenerClassNames, other.applicationListenerClassNames);
    }

    /**
     * Mutable builder.
     *
     */
    public static class Builder {
        private ClassLoader classloader;
        private Class<? extends WebappClassLoaderBase> webappClassloaderClass;
        /**
         * These three are final and set only in the constructor; nulls are caught later, in
         * build().
         */
        private final String packageName;
        private final String contextPath;
        private final Path webDirectoryFolder;
        private final Collection<String> applicationListenerClassNames;
        private CatalinaContextPostProcessor postProcessor;

        /**
         * Initialises mandatory attributes.
         *
         * @param packageName
         *            the package that should be scanned for controllers and
         *            other resources.
         * @param contextPath
         *            the context-path for the webapp
         * @param webDirectoryFolder
         *            the web-directory location
         */
        public Builder(final String packageName, final String contextPath, final Path webDirectoryFolder) {
            this.packageName = packageName;
            this.contextPath = contextPath;
            this.webDirectoryFolder = webDirectoryFolder;
            this.applicationListenerClassNames = new ArrayList<>();
        }

        /**
         * Web-app classloader configuration. A typical tomcat would use:
         * org.apache.catalina.loader.ParallelWebappClassLoader
         *
         * @param webappClassloaderClass
         *            the classloader class
         * @return this builder
         */
        public Builder webappClassloaderClass(final Class<? extends WebappClassLoaderBase> webappClassloaderClass) {
            this.webappClassloaderClass = webappClassloaderClass;
            return this;
        }

        /**
         * Post-processor for the Tomcat context.
         *
         * @param postProcessor
         *            the post processor instance
         * @return this builder
         */
        public Builder contextPostProcessor(final CatalinaContextPostProcessor postProcessor) {
            this.postProcessor = postProcessor;
            return this;
        }

        /**
         * Application classloader.
         *
         * @param classloader
         *            the classloader instance
         * @return this builder
         */
        public Builder classloader(final ClassLoader classloader) {
            this.classloader = classloader;
            return this;
        }

        /**
         * To add app-specific ApplicationListener.
         *
         * @param className
         *            the listener names
         * @return this builder
         */
        public Builder addApplicationListenerClassNames(final String className) {
            // Null names are skipped silently; duplicates are kept.
            if (className != null) {
                this.applicationListenerClassNames.add(className);
            }
            return this;
        }

        /**
         * To add app-specific ApplicationListener.
         *
         * @param classNames
         *            the listener names
         * @return this builder
         */
        public Builder addApplicationListenerClassNames(final Collection<String> classNames) {
            // A null collection is ignored, but null elements inside it are still added.
            if (classNames != null) {
                this.applicationListenerClassNames.addAll(classNames);
            }
            return this;
        }

        /**
         * Builds immutable WebAppConfig, sets fallback values for optional
         * values. In case a mandatory value is missing it raises
         * {@link NullPointerException}.
         *
         * @return immutable tomcat configuration
         */
        public WebAppConfig build() {
            // Defaults are applied here rather than in the constructor, so the builder itself is
            // changed by build().
            if (this.webappClassloaderClass == null) {
                // set fallback value
                this.webappClassloaderClass = ParallelWebappClassLoader.class;
            }
            if (this.classloader == null) {
                // set fallback value
                this.classloader = getClass().getClassLoader();
            }
            // Throws NullPointerException if packageName, contextPath or webDirectoryFolder was
            // null.
            return new WebAppConfig(this);
        }
    }
}
