package pl.mobiparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.garlaro.cnl.android.utils.CryptoUtils;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import apistub.Host;
import apistub.StartApp;
import de.idyl.winzipaes.AesZipFileDecrypter;
import de.idyl.winzipaes.impl.AESDecrypterBC;
import de.idyl.winzipaes.impl.ExtZipEntry;

/**
 * Sharing the logs from the 'extras' screen. A class of its own: the logs are kept by a singleton
 * that saves them a few seconds later, which in a JVM shared with other tests would write them to
 * an earlier test's files.
 */
public class LogsTest extends AppTestBase {

	@Test
	public void zipsLogsAndSharesThemByMail() throws Exception {
		// a mail app on the device, and a file of another kind in the logs folder
		ShadowPackageManager packages = Shadows.shadowOf( host.app().getPackageManager() );
		// Without an activity for ACTION_SEND, the app would have nothing to share the logs with.
		ComponentName mail = new ComponentName( "com.example.mail", "com.example.mail.Compose" );
		packages.addActivityIfNotPresent( mail );
		IntentFilter send = new IntentFilter( Intent.ACTION_SEND );
		send.addCategory( Intent.CATEGORY_DEFAULT );
		send.addDataType( "*/*" );
		packages.addIntentFilterForActivity( mail, send );
		// A non-CSV file in the logs folder checks that only CSV logs go into the zip.
		File notes = new File( host.app().getFilesDir(), "logs/notes.txt" );
		notes.getParentFile().mkdirs();
		notes.createNewFile();

		Activity home = startApp();
		Host.click( home, "Extras" );
		Host.click( host.runUntil( a -> a != home && StartApp.showsScreen( a ), 20000 ), "Send logs" );
		host.runUntil( a -> host.external().size() == 1, 10000 );
		Intent intent = host.external().get( 0 ).intent;
		assertEquals( Intent.ACTION_SEND, intent.getAction() );
		assertEquals( Arrays.asList( "support@mobiparking.pl" ), Arrays.asList( intent.getStringArrayExtra( Intent.EXTRA_EMAIL ) ) );
		Uri stream = intent.getParcelableExtra( Intent.EXTRA_STREAM );
		// The zip is shared through a content URI whose authority is the app's package name.
		assertEquals( "pl.mobiparking", stream.getAuthority() );
		assertEquals( "logs_zips", stream.getPathSegments().get( 0 ) );

		// the zip holds the day's CSV log (the notes stay out), encrypted with the address's md5 (no user is logged in)
		AesZipFileDecrypter zip = new AesZipFileDecrypter( new File( host.app().getFilesDir(), stream.getPath() ), new AESDecrypterBC() );
		String log = "";
		for ( ExtZipEntry entry : zip.getEntryList() ) {
			assertTrue( entry.getName(), entry.getName().endsWith( ".csv" ) );
			File csv = new File( host.app().getCacheDir(), entry.getName() );
			// Without a signed-in user, the password is the md5 of the support address.
			zip.extractEntry( entry, csv, CryptoUtils.md5( "support@mobiparking.pl" ) );
			log += new String( Files.readAllBytes( csv.toPath() ) );
		}
		// The log is a CSV separated by semicolons, with every field in quotes.
		assertTrue( log, log.startsWith( "\"Time\";\"Event\";\"Details\"\n" ) );
		// Quotes inside a field are doubled, per CSV quoting.
		assertTrue( log, log.contains( ";\"Request sent: GET_DISPLAYABLE\";\"DisplayableId: \"\"extras\"\"\"\n" ) );
		assertTrue( log, log.contains( ";\"Screen built\";\"ScreenId: extras\"\n" ) );
	}
}
