package org.solnerel.web.security;

import org.solnerel.component.business.service.ServiceConfig;
import org.solnerel.component.business.service.archetype.ArchetypeService;
import org.solnerel.component.model.user.User;
import org.solnerel.web.plugin.PluginDeployer;
import org.solnerel.web.security.firewall.FirewallFilter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.channel.ChannelProcessingFilter;
import org.springframework.security.web.authentication.www.BasicAuthenticationEntryPoint;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

/** The web application's configuration: the services, security and plugin deployment. */
@Configuration
@EnableWebSecurity
@Import({ServiceConfig.class, PluginDeployer.class})
public class SecurityConfig {

    /**
     * Returns the security filter chain.
     *
     * @param http    the security builder
     * @param service the archetype service
     * @return the security filter chain
     * @throws Exception for any configuration error
     */
    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http, ArchetypeService service) throws Exception {
        // Web services and WebDAV clients get a 401 challenge, never a redirect to the login page.
        BasicAuthenticationEntryPoint entryPoint = new BasicAuthenticationEntryPoint();
        entryPoint.setRealmName("SolneRel");
        FirewallFilter firewall = new FirewallFilter(service);
        http.authorizeRequests().antMatchers("/ws/**", "/webdav/**").authenticated().anyRequest().permitAll()
                .and().formLogin().loginPage("/login").defaultSuccessUrl("/login")
                .and().httpBasic().authenticationEntryPoint(entryPoint)
                .and().exceptionHandling().authenticationEntryPoint(entryPoint)
                .and().csrf().ignoringAntMatchers("/ws/**", "/webdav/**", "/rest/**", "/plugins/**")
                .and().addFilterBefore(firewall, ChannelProcessingFilter.class)
                .addFilterAfter(firewall, BasicAuthenticationFilter.class);
        return http.build();
    }

    /**
     * Returns the service that loads active users by login name.
     *
     * @param service the archetype service
     * @return the user details service
     */
    @Bean
    public UserDetailsService userDetailsService(ArchetypeService service) {
        return username -> service.getActive(User.ARCHETYPE, User.class).stream()
                .filter(user -> username.equals(user.getUsername()))
                .findFirst()
                .orElseThrow(() -> new UsernameNotFoundException(username));
    }

    /** Returns the password encoder. */
    @Bean
    public PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }
}
