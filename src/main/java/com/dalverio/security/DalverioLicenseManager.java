package com.dalverio.security;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseContentException;
import de.schlichtherle.license.LicenseNotary;
import de.schlichtherle.license.LicenseParam;
import de.schlichtherle.license.Policy;
import de.schlichtherle.license.PrivacyGuard;
import de.schlichtherle.util.ObfuscatedString;
import de.schlichtherle.xml.GenericCertificate;
import de.schlichtherle.xml.GenericCertificateNotLockedException;
import de.schlichtherle.xml.PersistenceServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Keeps the verified certificate and its parsed info properties for 30 minutes, then re-reads the
 * installed license file.
 */
public class DalverioLicenseManager {

  /** The parameters which control the license management. */
  private LicenseParam licenseParam;

  /** The lazy initialized license notary. */
  private LicenseNotary licenseNotary;

  /** The lazy initialized privacy guard. */
  private PrivacyGuard privacyGuard;

  private GenericCertificate certificate;
  private long certificateTime;
  private File licenseFile;
  private Properties contentProperties;
    
  private String consumerType;

    
  private final static String NULL_PARAM_MSG =
  new ObfuscatedString(
		  new long[] {668274362144012114L,-2115765889337599212L}).toString();

  private final static String NULL_SUBJECT_MSG =
  new ObfuscatedString(
		  new long[] {-6788193907359448604L,-2787711522493615434L}).toString();

  private final static String NULL_KEY_STORE_PARAM_MSG =
  new ObfuscatedString(
		  new long[] {4943981370588954830L,8065447823433585419L,-2749528823549501332L}).toString();

  private final static String NULL_CIPHER_PARAM_MSG =
  new ObfuscatedString(
		  new long[] {-3651048337721043740L,1928803483347080380L,1649789960289346230L}).toString();

  private final static String SUBJECT_MISMATCH_MSG =
  new ObfuscatedString(
		  new long[] {-9211605111142713620L,391714365510707393L,-7356761750428556372L,6379560902598103028L}).toString();

  private final static String NO_HOLDER_MSG =
  new ObfuscatedString(
		  new long[] {7150026245468079143L,6314884536402738366L,-1360923923476698800L}).toString();

  private final static String NO_ISSUER_MSG =
  new ObfuscatedString(
		  new long[] {-3034693013076752554L,-1011266899694033610L,6775785917404597234L}).toString();

  private final static String NO_ISSUED_MSG =
  new ObfuscatedString(
		  new long[] {-6084371209004858580L,3028840747031697166L,-3524637886726219307L}).toString();

  private final static String NOT_YET_VALID_MSG =
  new ObfuscatedString(
		  new long[] {5434633639502011825L,-3406117476263181371L,6903673940810780388L,-6816911225052310716L}).toString();

  private final static String EXPIRED_MSG =
  new ObfuscatedString(
		  new long[] {1000558500458715757L,-6998261911041258483L,-5490039629745846648L,3561172928787106880L}).toString();

  private final static String NO_CONSUMER_TYPE_MSG =
  new ObfuscatedString(
		  new long[] {-3274088377466921882L,-1704115158449736962L,-1134622897105293263L,2875630655915253859L}).toString();

  private final static String UNSUPPORTED_CONSUMER_TYPE_MSG =
  new ObfuscatedString(
		  new long[] {-3559580260061340089L,8807812719464926891L,3255622466169980128L,3208430498260873670L,8772089725159421213L}).toString();

  private final static String NOT_USER_CONSUMER_MSG;

  static {
	  new ObfuscatedString(
			  new long[] {6854702630454082314L, -1676630527348424687L, 4853969635229547239L, -7087814313396201500L, 7133601245775504376L}).toString();
	  new ObfuscatedString(
			  new long[] {-5670394608177286583L, -3674104453170648872L, 4159301984262248157L, 7442355638167795990L, 4780252201915657674L}).toString();
	  NOT_USER_CONSUMER_MSG = new ObfuscatedString(
			  new long[] {2675910507299388116L, -1776706917947828726L, -3265299017911387881L}).toString();
  }

  

  /**
   * @param param The parameters to control the license management.
   */
  public DalverioLicenseManager(final LicenseParam param) {
    this.setLicenseParam(param);
  }

  /**
   * Sets the parameters for this <code>LicenseManager</code>.
   *
   * @param param The parameters to control the license management.
   * @throws NullPointerException If <code>param</code> or any of its members are <code>null</code>.
   */
  public synchronized void setLicenseParam(final LicenseParam param) {
    if (param == null) {
      throw new NullPointerException(NULL_PARAM_MSG);
    }
    if (param.getSubject() == null) {
      throw new NullPointerException(NULL_SUBJECT_MSG);
    }
    if (param.getKeyStoreParam() == null) {
      throw new NullPointerException(NULL_KEY_STORE_PARAM_MSG);
    }
    CipherParam cp;
    if ((cp = param.getCipherParam()) == null) {
      throw new NullPointerException(NULL_CIPHER_PARAM_MSG);
    }
    // The password check runs before any field changes, so a rejected parameter leaves the
    // previous state intact.
    Policy.getCurrent().checkPwd(cp.getKeyPwd());
    this.licenseParam = param;
    // Clearing the notary and certificate forces the next verification to use the new keystore
    // parameters.
    this.licenseNotary = null;
    this.certificate = null;
    certificateTime = 0;
  }

  /**
   * Returns the license notary to generate and verify digital certificates 
   * for this application.
   * 
   * @return A {@link LicenseNotary} initialized with 
   *         {@link #getLicenseParam() getLicenseParam()}{@link 
   *         LicenseParam#getKeyStoreParam() .getKeyStoreParam()}.
   */
  protected synchronized LicenseNotary getLicenseNotary() {
    if (licenseNotary == null)
      licenseNotary = new LicenseNotary(getLicenseParam().getKeyStoreParam());
    return licenseNotary;
  }

  /**
   * Returns the privacy guard to encrypt or decrypt the byte stream of digital certificates 
   * for this LicenseManager.
   * 
   * @return A {@link PrivacyGuard} initialized with 
   *         {@link #getLicenseParam() getLicenseParam()}{@link 
   *         LicenseParam#getCipherParam() .getCipherParam()}.
   */
  protected synchronized PrivacyGuard getPrivacyGuard() {
    if (privacyGuard == null)
      privacyGuard = new PrivacyGuard(getLicenseParam().getCipherParam());
    return privacyGuard;
  }

  /**
   * Returns the cached certificate while it is younger than 30 minutes; 
   * afterwards a "User" license is verified again from its file.
   */
  protected GenericCertificate getCertificate() {
    try {
      // 30 * 60 * 1000 = 1,800,000 ms.
      if ((certificate != null) && (System.currentTimeMillis() < (certificateTime + 30 * 60 * 1000))) {
        return certificate;
      }
      // After expiry only a "User" license is reloaded. Any other type throws, and with no
      // certificate ever set this returns null.
      if (certificate != null) {
        if (!getConsumerType().equalsIgnoreCase("User")) {
          throw new LicenseContentException(NOT_USER_CONSUMER_MSG);
        }
        else if (licenseFile != null) {
          loadLicense(licenseFile);
          return certificate;
        }
      }
      return null;
    } catch (LicenseContentException e) {
      // Lets the checked LicenseContentException escape undeclared. isModuleLicensed declares it
      // for its callers.
      throw DalverioLicenseManager.<RuntimeException>sneakyThrow(e);
    }
  }

  protected synchronized void setCertificate(final GenericCertificate certificate) {
    this.certificate = certificate;
    certificateTime = System.currentTimeMillis();
  }

  protected synchronized void setContentProperties(final Properties contentProperties) {
      this.contentProperties = contentProperties;
  }

  // Getter
  public String getConsumerType() {
      return consumerType;
  }
    
  public void setConsumerType(final String consumerType) {
      this.consumerType = consumerType;
  }
    
  // Getter
  public LicenseParam getLicenseParam() {
    return licenseParam;
  }

  /**
   * Within the window this returns cached properties. Otherwise it may reload (replacing them) or
   * throw LicenseContentException. It is null when nothing installed or the info was absent.
   */
  public Properties getLicenseInfo() {
        if ((certificate != null) && (System.currentTimeMillis() < (certificateTime + 30 * 60 * 1000))) {
            return contentProperties;
        }else
            getCertificate();
        return contentProperties;
  }

  /**
   * Reads the license key bytes from the given file, at most 1 MiB.
   */

  protected static byte[] loadLicenseKey(File licenseFile) throws IOException {
    // The buffer is the file length capped at 1048576 bytes (1 MiB), filled by a single read call.
    byte data[] = new byte[Math.min((int)licenseFile.length(), 1048576)];
    InputStream in = new FileInputStream(licenseFile);
    try { in.read(data); } finally {
        try { in.close(); } catch (IOException ignore) { }
    }
    return data;
  }

  /**
   * Installs a new digital certificate by loading and verifying the 
   * given licenseFile, which is remembered for later re-verification.
   */
  public LicenseContent install(File licenseFile) throws LicenseContentException {
      // The file is remembered before loading, so it is kept even when this load fails.
      this.licenseFile = licenseFile;
      return loadLicense(this.licenseFile);
  }

  private LicenseContent loadLicense(File licenseFile) throws LicenseContentException {
      try {
          byte[] key = loadLicenseKey(licenseFile);
          // Get the digital certificate from the license key bytes.
          final GenericCertificate certificate = getPrivacyGuard().key2cert(key);
          // Verify the digital certificate.
          getLicenseNotary().verify(certificate);
          // Install the new digital certificate into this LicenseManager.
          LicenseContent content = (LicenseContent) certificate.getContent();
          // Validation precedes setCertificate, so rejected content is never cached. It also
          // records the consumer type.
          validate(content);
          setCertificate(certificate);
          String sContent = content.getInfo();
          
          Properties p = null;
          // Info such as "{a=1, f=x:y}" loses its braces, splits on commas and trims each "k=v".
          // Values cannot contain commas. An entry without "=" throws and is reported as
          // LicenseContentException. Null info leaves the properties null.
          if(sContent != null){
              sContent = sContent.trim();
              int startIndex = 0;
              if (sContent.startsWith("{")) 	
                  startIndex = 1;
              int endIndex = 0;
              if (sContent.endsWith("}")) 	
                  endIndex = sContent.length() - 1;
              else
                  endIndex = sContent.length();
              
              sContent = sContent.substring(startIndex, endIndex);
              
              p = new Properties();
              StringTokenizer tk = new StringTokenizer(sContent, ",");
              while(tk.hasMoreTokens()) {
                  String token = tk.nextToken();
                  String[] keyVal = token.split("=");
                  p.put(keyVal[0].trim(), keyVal[1].trim());
              }
              p.put(DalverioLicense.HOLDER_KEY, content.getHolder().getName());
          }
          
          setContentProperties(p);
          
          return content;
      }catch (IOException ioe) {
          ioe.printStackTrace();
          throw new LicenseContentException(NOT_YET_VALID_MSG);
      }catch (GenericCertificateNotLockedException gcnle) {
          gcnle.printStackTrace();
          throw new LicenseContentException(NOT_YET_VALID_MSG);
      }catch (PersistenceServiceException pse) {
          pse.printStackTrace();
          throw new LicenseContentException(NOT_YET_VALID_MSG);
      }catch (Exception e) {
          e.printStackTrace();
          throw new LicenseContentException(NOT_YET_VALID_MSG);
      }
  }

  /**
   * Verifies the content of the license ( properties ) 
   * @param content the license content to be verified.
   * @throws LicenseContentException if the content does not comply with the requirements encoded in 
   *         the parameters for this manager
   */
  protected synchronized void validate(final LicenseContent content) throws LicenseContentException {
      final LicenseParam param = getLicenseParam();
      final String subject1 = param.getSubject(), subject2 = content.getSubject();
      if (!subject1.equals(subject2)) {
        throw new LicenseContentException(SUBJECT_MISMATCH_MSG);
          }
      
      if (content.getHolder() == null) {
          throw new LicenseContentException(NO_HOLDER_MSG);
      }
      // 检查发行者信息
      if (content.getIssuer() == null) {
          throw new LicenseContentException(NO_ISSUER_MSG);
      }
      // 检查发行日期
      final Date issued = content.getIssued(); // may be null!
      if (issued == null) {
          throw new LicenseContentException(NO_ISSUED_MSG);
      }
      
      // 检查Not Before
      final Date validNotBefore = new Date();
      final Date notBefore = content.getNotBefore(); // may be null!
      if (notBefore != null && validNotBefore.before(notBefore)) {
          throw new LicenseContentException(NOT_YET_VALID_MSG);
      }
      
      // 检查Not After
      final Date notAfter = content.getNotAfter(); // may be null!
      if (notAfter != null && validNotBefore.after(notAfter)) {
          throw new LicenseContentException(EXPIRED_MSG);
      }
      
      final String consumerType = content.getConsumerType();
      if (consumerType == null) {
          throw new LicenseContentException(NO_CONSUMER_TYPE_MSG);
      }
      
      // Stored before the type check, so an unsupported type is still recorded when validation
      // throws.
      setConsumerType(consumerType);
    
      if (consumerType.equalsIgnoreCase("User")) { // 用户就检查MAC地址
          /** 如果是User
           * 还需要检查MAC地址是否同发布的时候一致。*/
          String macAddress = (String) content.getExtra();
          if (macAddress == null) {
              throw new LicenseContentException("exc.macAddressIsNull");
          }else if (!checkMACAddress(macAddress)) { // 如果MAC地址不同
              throw new LicenseContentException("exc.macAddressNotMatch");
          }
      }else if (!consumerType.equalsIgnoreCase("Trial")) { // 非法用户
          throw new LicenseContentException(UNSUPPORTED_CONSUMER_TYPE_MSG);
      }
  }

  /**
   * check to see if this computer is the one.
   * @param macAddress the expected hardware address, formatted as hex bytes separated by "-"
   * @return true if a non-loopback network interface has this hardware address
   */
  public boolean checkMACAddress(String macAddress) {
    boolean same = false;
    try {
        Enumeration<NetworkInterface> netInterfaces =  NetworkInterface.getNetworkInterfaces();
        while (netInterfaces.hasMoreElements()) {
            NetworkInterface ni = netInterfaces.nextElement();
            if (ni == null || ni.isLoopback()) {
                continue;
            }
            
            byte[] mac = ni.getHardwareAddress();
            if (mac == null)
                continue;

            StringBuffer macBuffer = new StringBuffer();
            for (int i = 0; i < mac.length; i++) {
                // %02X formats a negative byte unsigned, so -1 prints "FF".
                macBuffer.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
            }
            if (macBuffer.toString().equals(macAddress)) {
                same = true;
                break;
            }
        }
    } catch (SocketException sockexc) {
        sockexc.printStackTrace();
    }
    
    return same;
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
