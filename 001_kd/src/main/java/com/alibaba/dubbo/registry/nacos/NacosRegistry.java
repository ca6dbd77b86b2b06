/*
 * Registers Dubbo provider URLs as Nacos instances and keeps consumers' provider lists in step
 * with Nacos. doRegister only queues URLs; a scheduler thread takes them off the queue and
 * registers them while the server reports UP. Consumer subscription loads provider instances,
 * notifies the listener, caches the instance ids under a group@@serviceName key and adds a Nacos
 * event listener. Nacos change events and a task repeating every 20 seconds both run
 * doReSubscribeIfNecessary, which rechecks every cached service and resubscribes all of them when
 * any one differs. checkProviderNodeExists deregisters everything while service is paused and
 * otherwise periodically re-queues registrations.
 */
package com.alibaba.dubbo.registry.nacos;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.common.utils.CollectionUtils;
import com.alibaba.dubbo.common.utils.NamedThreadFactory;
import com.alibaba.dubbo.common.utils.UrlUtils;
import com.alibaba.dubbo.registry.NotifyListener;
import com.alibaba.dubbo.registry.support.FailbackRegistry;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.protocol.dubbo.DubboProtocol;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.listener.Event;
import com.alibaba.nacos.api.naming.listener.EventListener;
import com.alibaba.nacos.api.naming.listener.NamingEvent;
import com.alibaba.nacos.api.naming.pojo.Instance;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

import kd.bos.instance.AppGroup;
import kd.bos.mservice.rpc.dubbo.registry.registryService.nacos.NacosRegistryConfig;
import kd.bos.mservice.rpc.dubbo.registry.registryService.nacos.NacosRegistryService;
import kd.bos.mservice.rpc.dubbo.rpc.RequestStatus;

public class NacosRegistry extends FailbackRegistry {

    private static final Logger logger = LoggerFactory.getLogger(NacosRegistry.class);
    private static final String DEFAULT_PROTOCOL = "dubbo";
    private static final String ADDRESS_KEY = "address";
    private static final String ADDRESS_INSTANCE_ID_KEY = "address_instance_id";
    private static final String SERVICE_NAME_SEPARATOR = "@@";
    private final SecureRandom random = new SecureRandom();
    /**
     * Starts at a random value from 0 to 999, so the call on which checkProviderNodeExists first
     * reaches a multiple of div differs between registries.
     */
    private final AtomicLong index = new AtomicLong(random.nextInt(1000));
    /**
     * One Nacos listener per service name; it keeps the consumer URL and notify listener of the
     * first subscribe for that name.
     */
    private final ConcurrentMap<String, EventListener> nacosListeners = new ConcurrentHashMap<>();
    /**
     * Two daemon threads: the register-queue loop holds one, and the other runs the repeating
     * instance query.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, new NamedThreadFactory("nacos-refresh-instances-task", true));
    private final ConcurrentMap<String, ConsumerUrlNode> serviceNameMap = new ConcurrentHashMap<>();
    /**
     * 20 seconds, held as 20000 milliseconds to match nextQueryTimeUnit.
     */
    private final long nextQueryTime = TimeUnit.SECONDS.toMillis(20);
    private final TimeUnit nextQueryTimeUnit = TimeUnit.MILLISECONDS;
    private final LinkedBlockingQueue<URL> registerQueue = new LinkedBlockingQueue<>(10000);
    /**
     * With the default of 60 this is 12, so checkProviderNodeExists re-registers on every 12th
     * call.
     */
    private final int div = Integer.getInteger("dubbo.failregister.interval", 60) / 5;
    /**
     * When true, the default, the group becomes part of the Nacos service name; see toServicePath.
     */
    private static final boolean isAddGroupInCategoryPath=Boolean.parseBoolean(System.getProperty("dubbo.registry.category.withgourp","true"));

    public NacosRegistry(URL url) {
        super(url);
        // An any-host registry address is rejected before any scheduler work starts.
        if (url.isAnyHost()) {
            throw new IllegalStateException("registry address == null");
        }
        // The queue drain starts at once; the query task's first run comes 20 seconds later.
        doRegisterQueue();
        queryRegistryInstance();
    }

    @Override
    protected void doUnregister(URL url) {
        try {
            // Same default group as doRegister, so the service name and group match registration.
            String parameter = url.getParameter("group");
            if (parameter == null) {
                url = url.addParameter("group", "DEFAULT_GROUP");
            }
            // The side parameter is the name prefix, so a provider URL is removed from
            // provider:group:interface, the same name doRegisterInstance registered it under.
            NacosRegistryService.getNamingService().deregisterInstance(toServiceName(url, url.getParameter("side")), url.getParameter("group"), getNacosInstance(url));
        } catch (Exception | Error e) {
            throw new RpcException("Failed to unregister " + url + " to nacos " + getUrl() + ", cause: " + e.getMessage(), e);
        }
    }

    @Override
    protected void doSubscribe(URL url, final NotifyListener listener) {
        try {
            // Nothing is subscribed while the Nacos server is not UP, and provider-side URLs never
            // subscribe here.
            if (isAvailable()) {
                String parameter = url.getParameter("group");
                if (parameter == null) {
                    url = url.addParameter("group", "DEFAULT_GROUP");
                }
                // Consumers use the provider-prefixed name, the one providers register under.
                String serviceName = toServiceName(url, "provider");
                if ("consumer".equalsIgnoreCase(url.getParameter("side"))) {
                    doSubscribe(url, listener, serviceName);
                }
            }
        } catch (Exception | Error e) {
            throw new RpcException("Failed to subscribe " + url + " to nacos:" + getUrl() + ", cause: " + e.getMessage(), e);
        }
    }

    protected void doSubscribe(URL url, final NotifyListener notifyListener, final String serviceName) {
        try {
            // Also reached from doReSubscribeIfNecessary with cached URLs, which already carry a
            // group.
            String parameter = url.getParameter("group");
            if (parameter == null) {
                url = url.addParameter("group", "DEFAULT_GROUP");
            }
            List<Instance> instances = NacosRegistryService.getNamingService().getAllInstances(serviceName, url.getParameter("group"));
            // With no instances at all, nothing is cached and no event listener is added; the
            // RpcException reaches the caller.
            if (CollectionUtils.isEmpty(instances)) {
                throw new RpcException("not exists health instances about serviceName:" + serviceName);
            }
            // The listener is notified first, then the ids it received are cached, then the event
            // listener is added, so a change event compares against the fresh cache.
            List<URL> providerUrls = notifySubscriber(url, notifyListener, instances);
            saveLocalCachedMap(serviceName, url, notifyListener, providerUrls);
            // 订阅实例变更事件，实例变更时检查是否需要重新订阅
            subscribeEventListener(serviceName, url, notifyListener);
        } catch (Exception | Error e) {
            throw new RpcException("Failed to subscribe " + url + " to nacos:" + getUrl() + ", cause: " + e.getMessage(), e);
        }
    }

    private void saveLocalCachedMap(String serviceName, URL url, NotifyListener notifyListener, List<URL> providerUrls) {
        Map<String, String> instanceIdMap = new HashMap<>(8);
        for (URL providerUrl : providerUrls) {
            instanceIdMap.put(providerUrl.getAddress() + providerUrl.getParameter("default.instance.id"), null);
        }
        // A later subscribe for the same group and service replaces this entry.
        serviceNameMap.put(url.getParameter("group")+SERVICE_NAME_SEPARATOR+serviceName, new ConsumerUrlNode(url, instanceIdMap, notifyListener));
    }

    private void subscribeEventListener(String serviceName, URL url, NotifyListener listener)
	    throws NacosException {
		// Only the first listener per service name is created; later calls pass that same listener
		// to Nacos subscribe again.
		EventListener eventListener = nacosListeners.computeIfAbsent(serviceName,
				k -> new RegistryChildListenerImpl(serviceName, url, listener));
		NacosRegistryService.getNamingService().subscribe(serviceName, url.getParameter("group"), eventListener);
	}

    private List<URL> notifySubscriber(URL url, NotifyListener listener, Collection<Instance> instances) {
        List<URL> urls = toUrlWithEmpty(url, instances);
        notify(url, listener, urls);
        return urls;
    }

    @Override
    protected void doUnsubscribe(URL url, NotifyListener listener) {
        try {
            // Same default group and cache key as doSubscribe. The listener subscribed there is the
            // one removed, and the cache entry goes, so the service is not subscribed again.
            String parameter = url.getParameter("group");
            if (parameter == null) {
                url = url.addParameter("group", "DEFAULT_GROUP");
            }
            String serviceName = toServiceName(url, "provider");
            serviceNameMap.remove(url.getParameter("group") + SERVICE_NAME_SEPARATOR + serviceName);
            // remove returns null when no listener was stored for this name.
            NacosRegistryService.getNamingService().unsubscribe(serviceName, url.getParameter("group"), nacosListeners.remove(serviceName));
        } catch (Exception | Error e) {
            throw new RpcException("Failed to subscribe " + url + " to nacos:" + getUrl() + ", cause: " + e.getMessage(), e);
        }
    }

	/**
	 * Gives root:group:interface, e.g. provider:DEFAULT_GROUP:com.x.Foo, or provider:com.x.Foo
	 * when the group flag is off or the group is empty; the wildcard interface yields /.
	 */
	private String toServicePath(URL url, String root) {
    	String name = url.getServiceInterface();
    	if ("*".equals(name)) {
    		return "/";
    	}
    	String group = url.getParameter("group");
    	if (isAddGroupInCategoryPath && (group != null && group.length() > 0)) {
			return root + ":" + group + ":"+ URL.encode(name);
		}
		return root + ":" + URL.encode(name);
	}

	private String toServiceName(URL url, String root) {
    	return toServicePath(url,root);
	}


	@Override
    protected void checkProviderNodeExists() {
        Set<URL> recoverRegistered = new HashSet<>(getRegistered());
        // While the monitor reports service paused, every registered URL is deregistered on each
        // call.
        if(kd.bos.instance.Instance.isPausedServiceByMonitor()) {
			recoverRegistered.forEach((url) -> {
				doUnregister(url);
			});
        }
		else if(index.incrementAndGet() % div == 0) {
			recoverRegistered.forEach((url) -> {
				if(RequestStatus.isAppRequestFrequency(url.getParameter("group"))
						|| random.nextInt(100) % 10 == 0) {
					doRegister(url);
					// doRegister only queues, so this 10 ms pause spaces the queued URLs; 1000
					// URLs take about 10 seconds.
					LockSupport.parkNanos(10_000_000);
				}
			});
        }
    }

    @Override
    protected void doRegister(URL url) {
        try {
            String parameter = url.getParameter("group");
            if (parameter == null) {
                url = url.addParameter("group", "DEFAULT_GROUP");
            }

            // 剩余容量小于10时,移除队列中一半的元素
            if(registerQueue.remainingCapacity() < 10) {
                logger.warn("doRegister queue is full and will remove some of the queue");
                // Polling removes from the head, so the oldest pending URLs go: with 9995 queued,
                // 4997 are dropped.
                int max = registerQueue.size() / 2;
                for(int i = 0; i < max; i++) {
                    registerQueue.poll();
                }
            }

            // put blocks only while the queue is full; after trimming it has room.
            registerQueue.put(url);
        } catch (Exception | Error e) {
            throw new RpcException("Failed to register " + url + " to nacos " + getUrl() + ", cause: " + e.getMessage(), e);
        }
    }

    protected void doRegisterInstance(URL url) {
        try {
            // A URL taken from the queue while the server is not UP is skipped, not put back.
            if (isAvailable()) {
                NacosRegistryService.getNamingService().registerInstance(toServiceName(url, url.getParameter("side")), url.getParameter("group"), getNacosInstance(url));
            }
        } catch (Exception | Error e) {
            throw new RpcException("Failed to register " + url + " to nacos " + getUrl() + ", cause: " + e.getMessage(), e);
        }
    }


    private Instance getNacosInstance(URL url) {
        Instance instance = new Instance();
        instance.setIp(url.getIp());
        instance.setPort(url.getPort());
        // Weight, cluster, enabled and ephemeral flags come from NacosRegistryConfig, not from the
        // URL.
        instance.setWeight(NacosRegistryConfig.getWeight());
        instance.setClusterName(NacosRegistryConfig.getClusterName());
        instance.setEnabled(NacosRegistryConfig.isInstanceEnabled());
        Map<String, String> metadata = NacosRegistryConfig.getMetadata();
        metadata.put(ADDRESS_KEY, url.getAddress());
        metadata.put("path", url.getPath());
        String appId = url.getParameter("group");
        metadata.put("group", url.getParameter("group"));
        metadata.put("default.instance.id", url.getParameter("default.instance.id"));
        // Joins address and instance id, the key form saveLocalCachedMap caches and isMatch looks
        // up.
        metadata.put(ADDRESS_INSTANCE_ID_KEY, url.getAddress()+url.getParameter("default.instance.id"));
        // appgroup is set only when the URL has a group.
        if(appId != null) {
			metadata.put("appgroup", AppGroup.getRegistyAppGroup(appId));
		}
        instance.setMetadata(metadata);
        instance.setEphemeral(NacosRegistryConfig.isEphemeral());
        return instance;
    }

    @Override
    public void destroy() {
        super.destroy();
        try {
            // Failures here are logged, not thrown, after super.destroy has run. Stopping the
            // scheduler ends the register-queue thread and the instance query task.
            scheduler.shutdownNow();
            serviceNameMap.clear();
            NacosRegistryService.getNamingService().shutDown();
        } catch (Exception e) {
            logger.warn("Failed to close nacos client " + getUrl() + ", cause:" + e.getMessage(), e);
        }
    }


    @Override
    public boolean isAvailable() {
        // Any server status other than the string UP counts as unavailable.
        return "UP".equals(NacosRegistryService.getNamingService().getServerStatus());
    }

    @Override
    public List<URL> lookup(URL url) {
        try {
            // Same default group as doRegister, so the service name matches registration.
            String parameter = url.getParameter("group");
            if (parameter == null) {
                url = url.addParameter("group", "DEFAULT_GROUP");
            }
            List<URL> urls = new LinkedList<>();
            List<Instance> instances = NacosRegistryService.getNamingService().getAllInstances(toServiceName(url, "provider"), url.getParameter("group"));
            // Unlike subscription, an empty result stays empty; no empty-protocol URL is added.
            urls.addAll(buildURLs(url, instances));
            return urls;
        } catch (Throwable cause) {
            throw new RpcException("Failed to lookup " + url + " from nacos " + getUrl() + ", cause: " + cause.getMessage(), cause);
        }
    }


    /**
     * Nacos event listener for one service name; each naming event runs the full check over all
     * cached services.
     */
    private class RegistryChildListenerImpl implements EventListener {

		private final RegistryNotifier notifier;
		private final String serviceName;
		private final URL consumerUrl;
		private final NotifyListener listener;

		public RegistryChildListenerImpl(String serviceName, URL consumerUrl, NotifyListener listener) {
			this.serviceName = serviceName;
			this.consumerUrl = consumerUrl;
			this.listener = listener;
			this.notifier = new RegistryNotifier(){

				@Override
				protected void doNotify(Object rawAddresses) {
					doReSubscribeIfNecessary();
				}
			};
		}

		@Override
		public void onEvent(Event event) {
			if (event instanceof NamingEvent) {
				NamingEvent e = (NamingEvent) event;
				// The notifier receives the instances, but doNotify above ignores them.
				this.notifier.notify(e.getInstances());
			}
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			RegistryChildListenerImpl that = (RegistryChildListenerImpl) o;
			return Objects.equals(serviceName, that.serviceName) && Objects
					.equals(consumerUrl, that.consumerUrl) && Objects.equals(listener,
					that.listener);
		}

		@Override
		public int hashCode() {
			return Objects.hash(serviceName, consumerUrl, listener);
		}
	}

    private final class QueryInstancesTask implements Runnable {
        @Override
        public void run() {
            doReSubscribeIfNecessary();
            // Rescheduling after each run spaces runs 20 seconds from the end of one to the start
            // of the next.
            scheduler.schedule(this, nextQueryTime, nextQueryTimeUnit);
        }
    }

    /**
     * A service is left alone only when none of its healthy, enabled instances lacks a connected
     * client and its instance ids match the cache. Otherwise its cached client entries are
     * cleared, and every cached consumer is then subscribed again, not just the changed one.
     */
    public void doReSubscribeIfNecessary() {
        // 记录是否找到异常实例
		boolean reSubscribe = false;
		Map<String, ConsumerUrlNode> nodeMap = serviceNameMap;
		for (String key : nodeMap.keySet()) {
			// Each key splits on @@ into group at index 0 and service name at index 1; service
			// names use colons, not @@.
			try {
				//获取group和service
				List<Instance> instances = NacosRegistryService.getNamingService()
						.getAllInstances(key.split(SERVICE_NAME_SEPARATOR)[1],
								key.split(SERVICE_NAME_SEPARATOR)[0]);
				//判断当前的实例列表中是否有serviceNameMap已经引用的节点，如果没找到则需要重新订阅
				if (!existsValidInstance(instances
				) && isMatch(nodeMap.get(key).getInstanceIdMap(), instances)) {
					continue;
				}
				//需要重新订阅则置为true，并清理本地客户端缓存
				reSubscribe = true;
				// A Nacos error on one key is logged, and that key counts as unchanged.
				clearLocalValidClientMap(nodeMap.get(key).getInstanceIdMap());
			} catch (NacosException e) {
				logger.error("query nacos instances error", e);
			}
		}
        //找到了则重新订阅，并更新nodeMap的值
		if (reSubscribe) {
			// doSubscribe replaces entries of this same map during the iteration, which
			// ConcurrentHashMap allows. A service that fails is logged and keeps its old entry.
			for (String key : nodeMap.keySet()) {
				String serviceName = toServiceName(nodeMap.get(key).getConsumerUrl(), "provider");
				try {
					doSubscribe(nodeMap.get(key).getConsumerUrl(), nodeMap.get(key).getNotifyListener(), serviceName);
				} catch (Exception e) {
					logger.error("Failed to subscribe " + nodeMap.get(key).getConsumerUrl() + " to nacos:" + getUrl() + ", cause: " + e.getMessage());
				}
			}
		}
    }
	/**
	 * Example: cache {a1, b2} with instances a1 and b2 matches; adding c3 changes the size and
	 * fails; swapping b2 for c3 fails the key lookup. A null cache matches only no instances.
	 */
	private boolean isMatch(Map<String, String> map, List<Instance> instances) {
    	if (map==null){
			if (CollectionUtils.isNotEmpty(instances))
				return false;
			else
				return true;
		}

		if (map.size() != instances.size())
    		return false;
    	for (Instance instance : instances) {
			if (!map.containsKey((instance.getMetadata().get(ADDRESS_INSTANCE_ID_KEY))))
    			return false;
		}
    	return true;
	}

	/**
	 * Cached state of one subscribed consumer: its URL with group set, the
	 * address-plus-instance-id keys last notified, and the listener to notify again.
	 */
	private static class ConsumerUrlNode {
		private URL consumerUrl;
    	private Map<String, String> instanceIdMap;
		private NotifyListener notifyListener;
    	public ConsumerUrlNode (URL consumerUrl, Map<String, String> instanceIdMap,NotifyListener notifyListener) {
    		this.consumerUrl = consumerUrl;
    		this.instanceIdMap = instanceIdMap;
			this.notifyListener = notifyListener;
    	}

		public URL getConsumerUrl() {
			return consumerUrl;
		}

		public Map<String, String> getInstanceIdMap() {
			return instanceIdMap;
		}

		public NotifyListener getNotifyListener() {
			return notifyListener;
		}
	}

    /**
     * When nothing matches, the listener gets one empty-protocol URL carrying the consumer's
     * category, Dubbo's sign for no providers, rather than an empty list.
     */
    private List<URL> toUrlWithEmpty(URL consumerURL, Collection<Instance> instances) {
        List<URL> urls = buildURLs(consumerURL, instances);
        if (urls.isEmpty()) {
            URL empty = consumerURL.setProtocol("empty").addParameter("category", consumerURL.getParameter("category"));
            urls.add(empty);
        }
        return urls;
    }

    private List<URL> buildURLs(URL consumerURL, Collection<Instance> instances) {
        List<URL> urls = new ArrayList<URL>();
        if (instances != null && instances.size() > 0) {
            for (Instance instance : instances) {
                URL url = buildURL(instance);
                // Keeps only instances that UrlUtils.isMatch accepts for the consumer URL.
                if (UrlUtils.isMatch(consumerURL, url)) {
                    urls.add(url);
                }
            }
        }
        return urls;
    }

    /**
     * Every metadata entry becomes a URL parameter, and buildTime adds the current time, so two
     * builds of one instance differ in that parameter.
     */
    private URL buildURL(Instance instance) {
        URL url = new URL(DEFAULT_PROTOCOL, instance.getIp(), instance.getPort(), instance.getMetadata().get("path"),
                instance.getMetadata()).addParameter("buildTime", System.currentTimeMillis());
        return url;
    }

    private void doRegisterQueue() {
        // Holds one of the two scheduler threads until destroy shuts the scheduler down. The other
        // thread runs QueryInstancesTask.
        scheduler.execute(() -> {
            // shutdownNow interrupts the blocked take; the InterruptedException is logged, and the
            // loop condition then ends the thread.
            while (!scheduler.isShutdown()) {
                try {
                    URL url = this.registerQueue.take();
                    if (url != null) {
                        this.doRegisterInstance(url);
                    }
                } catch (Exception | Error e) {
                    NacosRegistry.logger.error("register provider from queue fail", e);
                }
            }
        });
    }

    private void queryRegistryInstance() {
		QueryInstancesTask queryInstancesTask = new QueryInstancesTask();
		scheduler.schedule(queryInstancesTask, nextQueryTime, nextQueryTimeUnit);
	}

	/**
	 * True means some healthy, enabled instance has no connected client, which forces a
	 * resubscribe.
	 */
	private boolean existsValidInstance(List<Instance> instances) {
		for (Instance instance : instances) {
			if (isAvailableInstance(instance) && isNeedReSubscribeInstance(instance)) {
				return true;
			}
		}
		return false;
	}

	private boolean isAvailableInstance(Instance instance) {
		return instance.isHealthy() && instance.isEnabled();
	}

	private boolean isNeedReSubscribeInstance(Instance instance) {
    	URL url = this.buildURL(instance);
		// Equivalent to: no exchange client for the URL, or one that is not connected.
		return (DubboProtocol.getDubboProtocol().existExchangeClient(url) && !DubboProtocol.getDubboProtocol().exchangeClientIsConnected(url)) || !DubboProtocol.getDubboProtocol().existExchangeClient(url);
	}

	private void destroyInvalidInstance(Instance instance) {
		DubboProtocol.getDubboProtocol().doRemoveLocalCachedClientIfNecessary(instance.getMetadata().get(ADDRESS_INSTANCE_ID_KEY));
	}

	/**
	 * A null map clears nothing.
	 */
	private void clearLocalValidClientMap(Map<String, String> instanceIdMap) {
    	if (instanceIdMap == null)
    		return;
		DubboProtocol.getDubboProtocol().clearValidReferenceClientMap(instanceIdMap);
	}
	
}
