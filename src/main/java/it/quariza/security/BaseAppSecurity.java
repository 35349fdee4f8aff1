package it.quariza.security;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import it.quariza.services.Parameters;
import it.quariza.treenewsstand.utils.JSONUtils;
import it.quariza.utils.DLog;
import it.quariza.utils.UtilsApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

public abstract class BaseAppSecurity {
	final static public String TAG = "BaseAppSecurity";
	

	/**
	 * Dati per l'autenticazione da passare ad un authenticator.
	 * 
	 */
	public static abstract class UserCredentials implements
			Security.Credentials {
		private String user;
		private String password;

		public UserCredentials(final String user, final String password) {
			this.setUser(user);
			this.setPassword(password);
		}

		/* (non-Javadoc)
		 * @see it.quariza.security.Security.Credentials#getUser()
		 */
		@Override
		public String getUser() {
			return user;
		}
		/**
		 * @param user the user to set
		 */
		public void setUser(String user) {
			this.user = user;
		}

		/**
		 * @return the password
		 */
		public String getPassword() {
			return password;
		}
		/**
		 * @param password the MD5 hash of the password, stored as it is
		 */
		public void setPassword(String password) {
			this.password = password;
		}
		
		/**
		 * @return true if these credentials have already been authenticated
		 */
		@Override
		abstract public boolean isAuthenticated();
	}

	/**
	 * Classe che autentica le credenziali tramite l'API utente del servizio PXBWS.
	 * 
	 *
	 */
	public static class AppUserAuthenticator implements Security.Authenticator<AppUserCredentials> {
		private final String savedPassword;
		public final static String URL_COMPONENT_FOR_AUTHENTICATION = "getissues.php?bundleID=%s&platform=%s";
		
		private Context context;

		/**
		 * Ctor dell'autenticatore.
		 * @param context
		 * @param savedPassword password già salvata; se vuota si usa quella delle credenziali
		 */
		public AppUserAuthenticator(final Context context, String savedPassword){
			this.context = context;
			this.savedPassword = savedPassword;
		}

		URL getUrl(final String bundleId, final String user, final String password) throws MalformedURLException{
			String baseUrl = Parameters.getPXBWSURL(this.context)+"/api/user/%s/%s?password=%s";
			String completeUrl = String.format(baseUrl, bundleId, Uri.encode(user), Uri.encode(password));
			return new URL(completeUrl);
		}

		/* (non-Javadoc)
		 * @see it.quariza.security.Security.Authenticator#authenticate(it.quariza.security.Security.Credentials)
		 */
		@Override
		public Security.Credentials authenticate(AppUserCredentials c) {
			Security.Credentials credentials = null;
			ObjectMapper mapper = new ObjectMapper();
	        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	        String authenticationPassword = null;


        	try{
        		if(TextUtils.isEmpty(this.savedPassword)){
        			authenticationPassword = c.getPassword();
        			Log.d(TAG, "Will authenticate new credential: "+c);
        		}else{
        			authenticationPassword = this.savedPassword;
					 Log.d(TAG, "Will authenticate saved credential: "+c);
        		}
				URL url = this.getUrl(UtilsApplication.getBundleId(this.context), c.getUser(), authenticationPassword);

				
				InputStream in = url.openStream();
				String jsonResponse;
				try {
					jsonResponse = IOUtils.toString(in);
				} finally {
					in.close();
				}

				AppUserCredentialsImpl impl = mapper.readValue(jsonResponse, AppUserCredentialsImpl.class);
				credentials = impl;
				
				//calcolo se la risposta è buona
				if (impl.getStatus() == AppUserCredentials.OK) {
					impl.setAuthenticated(true);
					//	salvo la password per autenticazioni automatiche
					AppUserCredentials.safeSavePassword(context, authenticationPassword);
				}
			}catch (JsonParseException e) {
				DLog.e(TAG, e.getMessage());
				e.printStackTrace();
				credentials = c;
			}catch (JsonMappingException e) {
				DLog.e(TAG, e.getMessage());
				e.printStackTrace();
				credentials = c;
			}catch (IOException e) {
				DLog.e(TAG, e.getMessage());
				e.printStackTrace();
				credentials = c;
			}
			return credentials;
		}
		
		/**
		 * Creator di AppUserCredentials
		 * 
		 *
		 */
		private static class AppUserCredentialsImpl extends AppUserCredentials{
			@JsonCreator
			public AppUserCredentialsImpl(
					@JsonProperty("username") String user,
					@JsonProperty("password") String password) {
				super(user, password);
			}
			
			public void setSurname(String surname) {
				this.surname = surname;
			}

			public void setName(String name) {
				this.name = name;
			}

			public void setUsername(String username) {
				this.username = username;
			}

			@JsonDeserialize(using= JSONUtils.BoolToStringZeroOneDeserializer.class)
			public void setDisabled(boolean disabled) {
				this.disabled = disabled;
			}

			public void setLevelid(String levelid) {
				this.levelid = levelid;
			}

			public void setGroupid(String groupid) {
				this.groupid = groupid;
			}

			public void setPermission(String permission) {
				this.permission = permission;
			}

			public void setStatus(int status) {
				this.status = status;
			}

			public void setMessage(String message) {
				this.message = message;
			}

			public void setAuthenticated(boolean authenticated) {
				this.authenticated = authenticated;
			}

		}
	}
	
	/**
	 * Credenziali per il login su del servizio in {@link AppUserAuthenticator}
	 * 
	 */
	public static class AppUserCredentials extends UserCredentials implements Serializable{

		final static private String PREFERENCES_FILE = "security.pref";
		final static private String STORAGE_KEY = "it.quariza.security.credentials";
		final static private String KEYSTORE_NAME = "it.quariza.security.credentials.APPUSER_KEYSTORE";
		final static private String KEY_SAFE_PASSWORD = "APPUSER_PASSWORD";
		
		final static public String PARAM_CREDENTIALS = "it.quariza.security.credentials.AppUserCredentials";
		final static public String PARAM_PERMISSIONS = "it.quariza.security.credentials.Permissions";
		
		private static final long serialVersionUID = -5376914764217947969L;

		static final int OK = 57;
		private static final String NOPERMISSION = "NOPERMISSION";
		private static final String NOBODY = "NOBODY";
		private static final String NOPASSWORD = "NOPASSWORD";

		protected boolean authenticated = false;
		protected String surname;
		protected String name;
		protected String username;
		protected boolean disabled;
		protected String levelid;
		protected String groupid;
		protected String permission = NOPERMISSION;
		protected int status = OK;
		protected String message;

		public AppUserCredentials(){
			super(NOBODY, NOPASSWORD);
		}
		
		public static void save(Context ctx, AppUserCredentials cred){
			ObjectMapper mapper = new ObjectMapper();
	        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			try {
				String jsonSerialized;
				jsonSerialized = mapper.writeValueAsString(cred);
				SharedPreferences sp = ctx.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				
				editor.putString(STORAGE_KEY, jsonSerialized);
				editor.commit();
				
				} catch (Exception e) {
					DLog.d("AppUserCredentials", "Error saving Credentials");
				}
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return new ToStringBuilder(this).
		       append("user", this.getUser()).
			   append("permission", this.permission).
		       append("authenticated", this.authenticated).
		       append("message", this.message ).
		       toString();
		}
		
		public static AppUserCredentials restore(Context ctx){
			ObjectMapper mapper = new ObjectMapper();
	        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			SharedPreferences sp = ctx.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
			String serialized = sp.getString(STORAGE_KEY, null);
			AppUserCredentials deserialized;
			try {
				deserialized = mapper.readValue(serialized, AppUserCredentials.class);
				Log.d(TAG, "restored credential: "+deserialized);
			} catch (Exception e) {
				Log.d(TAG, "failed credential restore");
				deserialized = new AppUserCredentials();
			}
			return deserialized;
		}
		
		@JsonCreator
		public AppUserCredentials(@JsonProperty("username") String user,
				@JsonProperty("password") String password) {
			super(user, password);
		}

		/**
		 * @return the authenticated
		 */
		@Override
		public boolean isAuthenticated() {
			return authenticated;
		}

		/**
		 * @return the surname
		 */
		public String getSurname() {
			return surname;
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return the username
		 */
		public String getUsername() {
			return username;
		}

		/**
		 * @return the disabled
		 */
		public boolean isDisabled() {
			return disabled;
		}

		/**
		 * @return the levelid
		 */
		public String getLevelid() {
			return levelid;
		}

		/**
		 * @return the groupid
		 */
		public String getGroupid() {
			return groupid;
		}

		/**
		 * @return the permission
		 */
		@Override
		public String getPermission() {
			return permission;
		}

		/**
		 * @return the status
		 */
		public int getStatus() {
			return status;
		}

		/**
		 * @return the message
		 */
		public String getMessage() {
			return message;
		}
		
		/**
		 * @param activity l'activity su cui si trova il flusso delle operazioni (per il context)
		 * @return credenziali salvate se presenti, altrimenti nuove credenziali vuote
		 */
		static public AppUserCredentials getSavedCredentials(Activity activity){
			AppUserCredentials savedCredentials = AppUserCredentials.restore(activity);
			return savedCredentials;
		}

		/**
		 * @param c credenziali di cui si vogliono controllare le permission
		 * @param lastGrantedPermission permissione precedente
		 * @return se le permission sono cambiate
		 */
		static public boolean didPermissionsChange(AppUserCredentials c, String lastGrantedPermission){
			return !((lastGrantedPermission == c.getPermission()) || ((lastGrantedPermission != null) && lastGrantedPermission.equalsIgnoreCase(c.getPermission())));
		}

        /**
         * Salva la password cifrata con una chiave gestita da {@link SecretKeyWrapper}.
         * @param context un Context utile alle persistenze
         * @param password la password da salvare
         */
        static public void safeSavePassword(Context context, String password){
	        try {
	            SecretKeyWrapper keyWrapper = new SecretKeyWrapper(context, KEYSTORE_NAME);
	            
	            String encodedPwd = keyWrapper.encryptString(password);

	            SharedPreferences sp = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
	            SharedPreferences.Editor editor = sp.edit();
				editor.putString(KEY_SAFE_PASSWORD, encodedPwd);
	            editor.commit();
	        } catch (GeneralSecurityException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
				e.printStackTrace();
			}

        }
        
        /**
         * Ottiene la password in modo "sicuro" dell'utente salvato sul dispositivo
         * @param context un Context utile alle persistenze
         * @return la password decifrata, o null se assente o non decifrabile.
         */
        static public String getSavedPasword(Context context){
                SharedPreferences sp = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
                String savedEncodedPassword = sp.getString(KEY_SAFE_PASSWORD, "");
                String password = null;
        
                if (!TextUtils.isEmpty(savedEncodedPassword)) {
                    try {
                        SecretKeyWrapper keyWrapper = new SecretKeyWrapper(context, KEYSTORE_NAME);
                        password = keyWrapper.decryptString(savedEncodedPassword);
                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
						e.printStackTrace();
					}
                }
                return password;
            }

		/**
		 * Elimina le credenziali dell'utente da tutta la persistenza locale
		 * @param activity l'activity su cui si trova il flusso delle operazioni (per il context)
		 * @return credenziali vuote
		 */
		static public AppUserCredentials clearCredentials(Activity activity){
			AppUserCredentials emptyCred = new AppUserCredentials();
			SharedPreferences sp = activity.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.remove(KEY_SAFE_PASSWORD);
			editor.commit();
			AppUserCredentials.save(activity, emptyCred);
			
			return emptyCred;
		}


	}
}
