/*
 * Spring Java configuration that scans the listed packages for components and defines the web
 * socket endpoints, the component provider, the database loader, two named message queues and the
 * Tyrus web socket server. The queues are separate QueueImpl instances injected by name, for
 * example "outgoingQueue" into OutgoingMessageHandler. The server binds to localhost on a port
 * taken from a system property.
 */
package com.dratetro.fncservice.spring.config;

import com.dratetro.fncservice.MessageBox;
import com.dratetro.fncservice.dao.utils.DbLoader;
import com.dratetro.fncservice.dao.utils.DbLoaderDerbyImpl;
import com.dratetro.fncservice.spring.beans.queue.Queue;
import com.dratetro.fncservice.spring.beans.queue.impl.QueueImpl;
import com.dratetro.fncservice.websocket.config.ServerWebSocketConfig;
import com.dratetro.fncservice.websocket.config.SpringComponentProvider;
import com.dratetro.fncservice.websocket.endpoint.FncWebSocketEndpoint;
import com.dratetro.fncservice.websocket.endpoint.SsoWebSocketEndpoint;

import org.glassfish.tyrus.server.Server;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan({"com.dratetro.websocket", "com.dratetro.fncservice.aspects", "com.dratetro.fncservice.event.handler",
	"com.dratetro.fncservice.rest.impl", "com.dratetro.event.handler", "com.dratetro.fncservice.utils", "com.dratetro.fncservice.impl",
	"com.dratetro.fncservice.service.impl", "com.dratetro.fncservice.scheduler", "com.dratetro.fncservice.common.FTF",
	"com.dratetro.fncservice.common.json", "com.dratetro.fncservice.common.service", "com.dratetro.fncservice.common.service.impl",
	"com.dratetro.fncservice.event.publisher",
	"com.dratetro.fncservice.dao.impl", "com.dratetro.fncservice.dao.utils",
	"com.dratetro.fncservice.service.websocket", "com.dratetro.fncservice.dao.service.impl",
	"com.dratetro.upstream.service.event.handler", "com.dratetro.upstream.service.impl",
	"com.dratetro.upstream.service.websocket","com.dratetro.fncservice.spring.beans.queue.impl","com.dratetro.fncservice.spring.beans.queue.handler"
})


public class SpringConfigurator {
	@Bean
	public FncWebSocketEndpoint fncWebSocketEndpoint() {
		return new FncWebSocketEndpoint();
	}
	
	@Bean
	public SsoWebSocketEndpoint ssoWebSocketEndpoint() {
		return new SsoWebSocketEndpoint();
	}

	@Bean
	public SpringComponentProvider springComponentProvider() {
		return new SpringComponentProvider();
	}

	@Bean
	public DbLoader dbLoader() {
		// Loading happens while the bean is being created, so the database is loaded before
		// dbLoader is handed to any bean that depends on it.
		DbLoader dbLoader = new DbLoaderDerbyImpl();
		dbLoader.loadDb();
		return dbLoader;
	}

	@Bean(name = "incomingQueue")
	public Queue<String> incomingQueue() {
		return new QueueImpl<String>();
	}

	@Bean(name = "outgoingQueue")
	public Queue<MessageBox> outgoingQueue() {
		return new QueueImpl<MessageBox>();
	}
	
	@Bean
	public Server server() {
		// The AppManagerPort system property must hold an integer; if it is absent or not numeric,
		// parseInt throws NumberFormatException and the server bean cannot be created.
		String appManagerPort = System.getProperty("AppManagerPort");
		return new Server("localhost", Integer.parseInt(appManagerPort), "/", ServerWebSocketConfig.class);		
	}
}
