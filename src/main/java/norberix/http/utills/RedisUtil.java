/*
 * Wraps a Jedis connection pool as a lazily created singleton whose connection settings come from
 * GlobalData.server_conf_dom4j. Each public operation borrows a connection through getRedis, runs
 * one command inside try/catch, and hands the connection back through releaseRedis, so failures
 * are printed and turned into a default return value rather than thrown. The pool is static and
 * shared. setObject and getObject store and read Java-serialized objects under byte keys.
 */
package norberix.http.utills;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.time.Duration;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisUtil {

	private static JedisPool jedisPool; // 连接池（单例）
	private static RedisUtil redisUtil = null;

	private RedisUtil() {

		init();
	}

	/**
	 * The first call builds the instance and the pool; if the connection test in init fails, that
	 * call throws a RuntimeException and redisUtil stays null.
	 */
	public static RedisUtil getRedisUtil() {
		if (redisUtil == null) {
			redisUtil = new RedisUtil();
		}
		return redisUtil;
	}

	private void init() {
		// All three settings are read from the parsed server configuration, which must already be
		// assigned in GlobalData.
		String host = GlobalData.server_conf_dom4j.getRd_host();
		int port = GlobalData.server_conf_dom4j.getRd_port();
		String password = GlobalData.server_conf_dom4j.getRd_pwd();
		if (password != null && password.isEmpty()) password = null; // 空密码即不认证

		JedisPoolConfig poolConfig = new JedisPoolConfig();
		// At most 20 connections, 2 to 5 kept idle, and a borrower waits at most 2 seconds; the
		// 3000 passed below is the socket timeout in milliseconds.
		poolConfig.setMaxIdle(5);
		poolConfig.setMinIdle(2);
		poolConfig.setMaxTotal(20);
		poolConfig.setMaxWait(Duration.ofSeconds(2)); // 设置连接池最大的等待获取连接的时间
		poolConfig.setTestOnBorrow(true); // 从连接池获取连接时，测试连接是否可用，如果不可用则重新获取连接
		poolConfig.setTestOnReturn(true); // 将连接返回给连接池时，测试连接的可用性
		poolConfig.setTestWhileIdle(true); // 在连接池中的空闲连接进行检查，并删除无效的连接
		try {
			jedisPool = new JedisPool(poolConfig, host, port, 3000, password); // 使用连接池
			// Borrowing and returning one connection makes a bad host or password fail here, at
			// startup.
			jedisPool.getResource().close(); // 从连接池中获取一个连接, 随即归还
			System.out.println("Connected to Redis successfully.");
		} catch (Exception e) {
			System.err.println("Failed to connect to Redis: " + e.getMessage());
			throw new RuntimeException(e);
		}

	}

	public String getByKey(String key) {
		Jedis jedis = getRedis();
		String value = null;
		try {
			value = jedis.get(key);
		} catch (Exception e) {
			System.err.println("=====" + e.getMessage());
			// On failure the caller receives null, as for a missing key.
		}
		releaseRedis(jedis);
		return value;
	}

	/**
	 * close hands the connection back to its pool, which destroys a broken one.
	 */
	private void releaseRedis(Jedis jedis) {
		if (null != jedis) {
			jedis.close();
		}
	}

	public void deleteKey(String key) {
		Jedis jedis = getRedis();
		try {
			jedis.del(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		releaseRedis(jedis);
	}

	public Boolean existsByKey(String key) {
		Jedis jedis = getRedis();
		// Starts at false, so a failed call reports the key as absent.
		Boolean flag = false;
		try {
			flag = jedis.exists(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		releaseRedis(jedis);
		return flag;
	}

	public void expire(String key, int seconds) {
		Jedis jedis = getRedis();
		try {
			jedis.expire(key, seconds);
		} catch (Exception e) {
			e.printStackTrace();
		}
		releaseRedis(jedis);
	}

	/**
	 * Redis reports -2 for a missing key and -1 for a key without expiry; a failed call returns
	 * null.
	 */
	public Long timeToLive(String key) {
		Jedis jedis = getRedis();
		Long ttl = null;
		try {
			ttl = jedis.ttl(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		releaseRedis(jedis);
		return ttl;
	}

	public String vtypeByKey(String key) {
		Jedis jedis = getRedis();
		String type = null;
		try {
			type = jedis.type(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		releaseRedis(jedis);
		return type;
	}

	public void setKV(String key, String value) {
		Jedis jedis = getRedis();
		try {
			jedis.set(key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		releaseRedis(jedis);
	}

	private Jedis getRedis() {
		// A failed borrow closes the pool and rebuilds it through init, and this call returns
		// null; the caller's command then throws inside its own try, the catch absorbs it, and
		// releaseRedis skips the null. An exception from init propagates out of getRedis.
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource(); // 从连接池中获取一个连接
		} catch (Exception e) {
			jedisPool.close(); // 旧连接池连同其空闲连接一并关闭
			init();
		}
		return jedis;
	}

	public Long strlen(String key) {
		Jedis jedis = getRedis();
		// A failed call returns 0, the same as a missing key.
		Long strLen = 0l;
		try {
			strLen = jedis.strlen(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		releaseRedis(jedis);
		return strLen;
	}

	/**
	 * The key is converted with the platform default charset, so getObject must run under the same
	 * charset to find it.
	 */
	public void setObject(String key, Serializable obj) {
		Jedis jedis = getRedis();
		try {
			// 将对象序列化为字节数组
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			objectOutputStream.writeObject(obj);
			byte[] data = byteArrayOutputStream.toByteArray();
			// 存储字节数组到Redis
			jedis.set(key.getBytes(), data);

		} catch (Exception e) {
			e.printStackTrace();
		}

		releaseRedis(jedis);
	}

	/**
	 * The success path releases the connection before returning; otherwise control falls through
	 * to the single release below, so each path releases exactly once. A missing key or a failed
	 * read returns null.
	 */
	public Object getObject(String key) {

		Jedis jedis = getRedis();

		try {
			// 从Redis中获取字节数组
			byte[] bytes = jedis.get(key.getBytes());
			if (bytes != null) {
				// 将字节数组反序列化为结构体对象
				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
				ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
				Object result = objectInputStream.readObject();
				releaseRedis(jedis);
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		releaseRedis(jedis);

		return null;
	}

}
