/*
 * Example: sign one file with a new key and check the signature offline, using only the public
 * API. The file is signed in place when its format can embed a signature, else a .sdpp sidecar
 * is written beside it, as Sdpp.signFile decides.
 */
import java.nio.file.Files;
import java.nio.file.Path;

import net.eldeto.OfflineResult;
import net.eldeto.SignOptions;
import net.eldeto.SignResult;
import net.eldeto.Sdpp;
import net.eldeto.SigningKey;
import net.eldeto.VerifyOptions;

public class SignFile {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: SignFile <file>");
            System.exit(2);
        }
        Path file = Path.of(args[0]);
        String domain = "example.com";
        String selector = "sel";
        SigningKey key = Sdpp.generateKey();
        byte[] publicKey = Sdpp.publicKey(key);
        System.out.println("Publish in DNS: " + Sdpp.dnsName(domain, selector) + " TXT \"" + Sdpp.dnsTxtRecord(publicKey) + "\"");
        System.out.println("Publish over HTTPS: " + Sdpp.httpsKeyUrl(domain, selector));

        String name = file.getFileName().toString();
        SignResult signed = Sdpp.signFile(Files.readAllBytes(file), domain, selector, key,
                SignOptions.builder().embed(true).filename(name).build());
        VerifyOptions.Builder check = VerifyOptions.builder().filename(name);
        if (signed.mode().equals("embedded")) {
            Files.write(file, signed.data());
            System.out.println("Signed " + file + " (embedded " + signed.format() + ")");
        } else {
            Path sidecar = file.resolveSibling(name + ".sdpp");
            Files.write(sidecar, signed.sidecar());
            check.sidecar(signed.sidecar());
            System.out.println("Signed " + file + " in " + sidecar);
        }

        for (OfflineResult r : Sdpp.verifyOffline(Files.readAllBytes(file), check.build())) {
            System.out.println((r.valid() ? "valid" : "INVALID") + ": " + r.domain() + " " + r.selector() + " "
                    + r.algorithm() + " - " + r.message());
        }
    }
}
