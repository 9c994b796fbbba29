/*
 * A Spring factory bean that builds the application's single DalverioLicenseManager in
 * afterPropertiesSet and hands it out through getObject. It wires cipher and key store parameters
 * from the DalverioLicense constants and two local constants, then installs the license file at
 * configLocation. A missing configLocation makes startup fail. A license that fails to install is
 * only logged, which leaves a manager with no license content.
 */
package com.dalverio.security;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.DefaultCipherParam;
import de.schlichtherle.license.DefaultKeyStoreParam;
import de.schlichtherle.license.DefaultLicenseParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseParam;
import de.schlichtherle.util.ObfuscatedString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;

/**
 * Spring factory building one license manager at startup from configLocation, using the constants
 * in DalverioLicense.
 */
public class LicenseManagerFactory implements DisposableBean, FactoryBean, InitializingBean {

	protected final Log logger = LogFactory.getLog(getClass());
	
	/**
	 * Name of the key store resource, which is loaded through the DalverioLicense class.
	 */
	private final static String KEY_STORE_RESOURCE =
		  new ObfuscatedString(
				  new long[] {7856291858124164401L, 3724725115676563909L, -4193491884358184725L}).toString();
	private final static String KEY_STORE_PASSWORD =
		  new ObfuscatedString(
				  new long[] {-669077316212125796L, 2813984527323580207L, 6372082087473282352L}).toString();

	
	
    private DalverioLicenseManager licenseManager;

	/**
	 * Location of the license key file.
	 */
	private Resource configLocation;
	
	public void setConfigLocation(Resource configLocation){
		this.configLocation = configLocation;
	}
	
	/**
	 * Returns the manager even when install failed, because it is assigned before install; before
	 * afterPropertiesSet it is null.
	 */
	public Object getObject() {
		return licenseManager;
	}

	public Class getObjectType() {
		return licenseManager != null ? licenseManager.getClass() : DalverioLicenseManager.class;
	}

	public boolean isSingleton() {
		return true;
	}

	public void afterPropertiesSet() {
		try {
		logger.info("Initializing LicenseManager");
		if(configLocation != null){
				//根据配置信息创建密钥发布参数类
				final CipherParam cipherParam = new DefaultCipherParam(DalverioLicense.CIPHER_KEY_PWD);
				final KeyStoreParam keyStoreParam = new DefaultKeyStoreParam(
						DalverioLicense.class, 
						KEY_STORE_RESOURCE, 
						DalverioLicense.SUBJECT, 
						KEY_STORE_PASSWORD, 
						null);
				final LicenseParam licenseParam = new DefaultLicenseParam(
						DalverioLicense.SUBJECT, 
				        null, 
				        keyStoreParam, 
						cipherParam);
				licenseManager = new DalverioLicenseManager(licenseParam);
			  		try{
			  			// Reads and verifies the file, and records it so the manager can verify it
			  			// again once its cached certificate is older than 30 minutes.
			  			licenseManager.install(this.configLocation.getFile());
			  			StringBuffer message = new StringBuffer();
						message.append("Software License Type is ");
						message.append(licenseManager.getConsumerType());
						message.append(",");
						message.append("licensed to ");
						// When the license has no info text, getLicenseInfo returns null, so this
						// line throws into the catch below.
						message.append(licenseManager.getLicenseInfo().get(DalverioLicense.HOLDER_KEY));
						message.append(",");
						message.append(licenseManager.getLicenseInfo().toString());
						logger.info(message.toString());
			  		}catch(Exception e){
			  			logger.error("Could not verify license key");
			  			e.printStackTrace();
			  		}
		}else{
			// A missing configLocation is rethrown below as an unchecked throw, so the bean's
			// creation fails.
			throw new Exception();
		}
		} catch (Exception e) {
			throw LicenseManagerFactory.<RuntimeException>sneakyThrow(e);
		}

	}


	public void destroy() {
		logger.info("Shutting down LicenseManager");
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
