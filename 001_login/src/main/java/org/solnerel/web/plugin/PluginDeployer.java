package org.solnerel.web.plugin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.ServiceLoader;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.servlet.annotation.WebServlet;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.solnerel.component.business.dao.im.plugin.PluginDAO;
import org.solnerel.component.business.domain.im.plugin.Plugin;
import org.solnerel.component.business.service.archetype.ArchetypeService;
import org.solnerel.component.model.party.Party;
import org.springframework.web.context.ServletContextAware;

/**
 * Deploys the plugins from the {@link PluginDAO} at start-up, if the practice has plugins enabled, each
 * in a class loader of its own.
 */
public class PluginDeployer implements ServletContextAware {

    /** The archetype service. */
    private final ArchetypeService service;

    /** The plugin DAO. */
    private final PluginDAO dao;

    /** Constructs a {@link PluginDeployer}. */
    public PluginDeployer(ArchetypeService service, PluginDAO dao) {
        this.service = service;
        this.dao = dao;
    }

    /** Deploys the plugins to the servlet context, if the practice has plugins enabled. */
    @Override
    public void setServletContext(ServletContext context) {
        Party practice = service.getActive("party.organisationPractice", Party.class).stream().findFirst()
                .orElse(null);
        if (practice != null && practice.isFlag("enablePlugins")) {
            Iterator<Plugin> plugins = dao.getPlugins();
            while (plugins.hasNext()) {
                deploy(plugins.next(), context);
            }
        }
    }

    /**
     * Deploys the servlets and JAX-RS applications that a plugin lists in {@code META-INF/services}, at
     * {@code /plugins/servlet} plus their url patterns and {@code /rest/<@ApplicationPath>/*}.
     */
    private void deploy(Plugin plugin, ServletContext context) {
        ClassLoader loader;
        try {
            Path jar = Files.createTempFile("plugin", ".jar");
            jar.toFile().deleteOnExit();
            Files.write(jar, plugin.getJar());
            loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, getClass().getClassLoader());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        for (Servlet servlet : ServiceLoader.load(Servlet.class, loader)) {
            ServletRegistration.Dynamic registration = context.addServlet(
                    plugin.getName() + ":" + servlet.getClass().getName(), servlet);
            for (String pattern : servlet.getClass().getAnnotation(WebServlet.class).urlPatterns()) {
                registration.addMapping("/plugins/servlet" + pattern);
            }
        }
        for (Application application : ServiceLoader.load(Application.class, loader)) {
            String path = application.getClass().getAnnotation(ApplicationPath.class).value();
            context.addServlet(plugin.getName() + ":" + application.getClass().getName(),
                               new ServletContainer(ResourceConfig.forApplication(application)))
                    .addMapping("/rest/" + path + "/*");
        }
    }
}
