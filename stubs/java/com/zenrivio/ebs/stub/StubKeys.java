/*
 * Part of the stand-in for the server the program administers (see StubServer): its key ring.
 * The keys are OpenPGP keys made and changed with BouncyCastle's bcpg, kept in memory for one
 * StubServer instance, and every answer to the key commands the program sends
 * (src/main/java/com/zenrivio/ebs/gui/EBS.java) is computed from them.
 */
package com.zenrivio.ebs.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SignatureSubpacket;
import org.bouncycastle.bcpg.SignatureSubpacketTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.bcpg.sig.RevocationKey;
import org.bouncycastle.bcpg.sig.TrustSignature;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.DHStandardGroups;
import org.bouncycastle.crypto.generators.ElGamalKeyPairGenerator;
import org.bouncycastle.crypto.params.DHParameters;
import org.bouncycastle.crypto.params.ElGamalKeyGenerationParameters;
import org.bouncycastle.crypto.params.ElGamalParameters;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.openpgp.PGPUserAttributeSubpacketVector;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.KeyFingerPrintCalculator;
import org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class StubKeys
{
    // completion codes of failed key commands
    private static final int RC_FAILED = 1;
    private static final int RC_NO_KEY = 4;
    private static final int RC_BAD_PASSPHRASE = 5;

    // cipher names as EBSConf.kPGPCipherAlgorithms has them, and their OpenPGP tags
    private static final String[] CIPHERS = { "CAST5", "3DES", "Twofish", "AES128", "AES192", "AES256", "IDEA", "Blowfish" };
    private static final int[] CIPHER_TAGS = { SymmetricKeyAlgorithmTags.CAST5, SymmetricKeyAlgorithmTags.TRIPLE_DES,
        SymmetricKeyAlgorithmTags.TWOFISH, SymmetricKeyAlgorithmTags.AES_128, SymmetricKeyAlgorithmTags.AES_192,
        SymmetricKeyAlgorithmTags.AES_256, SymmetricKeyAlgorithmTags.IDEA, SymmetricKeyAlgorithmTags.BLOWFISH };

    // PGP's additional decryption key subpacket: class, algorithm, fingerprint of the ADK
    private static final int SUBPACKET_ADK = SignatureSubpacketTags.PLACEHOLDER;

    /** One key of the ring: its public part and, for a key pair, its secret part. */
    private static class Entry
    {
        PGPPublicKeyRing _pub;
        PGPSecretKeyRing _sec;

        Entry(PGPPublicKeyRing pub, PGPSecretKeyRing sec)
        {
            _pub = pub;
            _sec = sec;
        }

        PGPPublicKey master() { return _pub.getPublicKey(); }

        /** Puts a changed public key in both parts. */
        void replace(PGPPublicKey key)
        {
            _pub = PGPPublicKeyRing.insertPublicKey(_pub, key);
            if (_sec != null)
                _sec = PGPSecretKeyRing.replacePublicKeys(_sec, _pub);
        }
    }

    private final Vector _ring = new Vector();     // Entry, in the order the keys came
    private int _entropy = 0;                       // bytes of entropy supplied and not yet used
    private final SecureRandom _random = new SecureRandom();
    private final KeyFingerPrintCalculator _fingerprints = new BcKeyFingerprintCalculator();

    void handle(String type, Element data, Element response)
        throws StubServer.Failure
    {
        try
        {
            if (type.equals("keys-summary"))
                summary(response);
            else if (type.equals("key-gen"))
                generate(data);
            else if (type.equals("key-remove"))
                _ring.remove(find(((Element) data.getElementsByTagName("key").item(0)).getAttribute("id")));
            else if (type.equals("key-sign"))
                sign(data);
            else if (type.equals("key-export"))
                export(data, response);
            else if (type.equals("key-add"))
                add(data, response);
            else if (type.equals("subkey-gen"))
                generateSubkey(data);
            else if (type.equals("userid-add"))
                addUserID(data);
            else if (type.equals("userid-remove"))
                removeUserID(data);
            else if (type.equals("key-revoke"))
                revoke(data);
            else if (type.equals("get-picture"))
                picture(data, response);
            else if (type.equals("entropy-pair"))
                entropyNeeded(response, Integer.parseInt(data.getAttribute("size")));
            else if (type.equals("entropy-subkey"))
            {
                find(data.getAttribute("id"));
                entropyNeeded(response, Integer.parseInt(data.getAttribute("subkey-size")));
            }
            else if (type.equals("entropy-supply"))
                supplyEntropy(data, response);
            else
                throw new StubServer.Failure(RC_FAILED, "Unknown command " + type);
        }
        catch (PGPException ex)
        {
            throw new StubServer.Failure(RC_FAILED, type + " failed: " + ex.getMessage());
        }
        catch (IOException ex)
        {
            throw new StubServer.Failure(RC_FAILED, type + " failed: " + ex.getMessage());
        }
    }

    /*------------------------------------------------------------------------------ Commands ----*/

    private void generate(Element data)
        throws StubServer.Failure, PGPException
    {
        String type = data.getAttribute("type");
        String name = data.getAttribute("name");
        int size = Integer.parseInt(data.getAttribute("size"));
        boolean signOnly = data.getAttribute("sign-only").equals("yes");
        int cipher = cipherTag(data.getAttribute("cipher"));
        if (type.equals("RSA-Legacy"))
            throw new StubServer.Failure(RC_FAILED, "RSA Legacy (version 3) keys cannot be made here: the OpenPGP library makes only version 4 keys");
        if (!type.equals("RSA") && !type.equals("DSS"))
            throw new StubServer.Failure(RC_FAILED, "Unknown key type " + type);
        if (name.length() == 0)
            throw new StubServer.Failure(RC_FAILED, "The key needs a user ID");

        Date now = now();
        long expiry = seconds(now, data.getAttribute("expiry-date"));
        // DH/DSS keys are a DSA 1024 signing key with an ElGamal subkey of the size asked for
        PGPKeyPair master = type.equals("RSA") ? rsa(size, now) : dsa(now);
        PGPKeyPair sub = signOnly ? null : (type.equals("RSA") ? rsa(size, now) : elgamal(size, now));

        PGPSignatureSubpacketGenerator hashed = new PGPSignatureSubpacketGenerator();
        hashed.setKeyFlags(false, KeyFlags.CERTIFY_OTHER | KeyFlags.SIGN_DATA);
        hashed.setPreferredSymmetricAlgorithms(false, new int[] { cipher });
        hashed.setPreferredHashAlgorithms(false, new int[] { HashAlgorithmTags.SHA256, HashAlgorithmTags.SHA1 });
        hashed.setPrimaryUserID(false, true);
        if (expiry > 0)
            hashed.setKeyExpirationTime(false, expiry);
        String adk = data.getAttribute("adk");
        if (adk.length() > 0)
        {
            PGPPublicKey adkKey = find(adk).master();
            byte[] fingerprint = adkKey.getFingerprint();
            byte[] body = new byte[2 + fingerprint.length];
            body[0] = (byte) 0x80;
            body[1] = (byte) adkKey.getAlgorithm();
            System.arraycopy(fingerprint, 0, body, 2, fingerprint.length);
            hashed.addCustomSubpacket(new SignatureSubpacket(SUBPACKET_ADK, false, false, body) {});
        }

        PGPKeyRingGenerator generator = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, master, name,
            sha1(), hashed.generate(), null, signer(master.getPublicKey()),
            new BcPBESecretKeyEncryptorBuilder(cipher, sha1()).setSecureRandom(_random).build(data.getAttribute("passphrase").toCharArray()));
        if (sub != null)
            generator.addSubKey(sub, subkeyPackets(expiry), null);
        _ring.add(new Entry(generator.generatePublicKeyRing(), generator.generateSecretKeyRing()));
        useEntropy(size);
    }

    private void generateSubkey(Element data)
        throws StubServer.Failure, PGPException
    {
        Entry entry = find(data.getAttribute("id"));
        int size = Integer.parseInt(data.getAttribute("subkey-size"));
        PBESecretKeyDecryptor decryptor = unlock(entry, data.getAttribute("passphrase"));
        Date created = data.getAttribute("start-date").length() > 0 ? date(data.getAttribute("start-date")) : now();
        PGPPublicKey master = entry.master();
        PGPKeyPair sub = (master.getAlgorithm() == PGPPublicKey.DSA) ? elgamal(size, created) : rsa(size, created);

        PGPKeyRingGenerator generator = new PGPKeyRingGenerator(entry._sec, decryptor, sha1(), signer(master),
            new BcPBESecretKeyEncryptorBuilder(entry._sec.getSecretKey().getKeyEncryptionAlgorithm(), sha1())
                .setSecureRandom(_random).build(data.getAttribute("passphrase").toCharArray()));
        generator.addSubKey(sub, subkeyPackets(seconds(created, data.getAttribute("expiry-date"))), null);
        PGPSecretKeyRing sec = generator.generateSecretKeyRing();
        entry._pub = PGPPublicKeyRing.insertPublicKey(entry._pub, sec.getPublicKey(sub.getKeyID()));
        entry._sec = PGPSecretKeyRing.replacePublicKeys(sec, entry._pub);
        useEntropy(size);
    }

    private void sign(Element data)
        throws StubServer.Failure, PGPException
    {
        Entry signed = find(data.getAttribute("signed-key"));
        Entry signing = find(data.getAttribute("signing-key"));
        PGPPrivateKey key = privateKey(signing, data.getAttribute("passphrase"));
        String sigType = data.getAttribute("sig-type");

        Date now = now();
        PGPSignatureSubpacketGenerator hashed = new PGPSignatureSubpacketGenerator();
        hashed.setSignatureCreationTime(false, now);
        if (sigType.equals("Local"))
            hashed.setExportable(false, false);
        else if (sigType.equals("Meta") || sigType.equals("Introducer"))
            hashed.setTrust(false, Integer.parseInt(data.getAttribute("depth")), 120);
        if (data.getAttribute("regexp").length() > 0)
            hashed.addRegularExpression(false, data.getAttribute("regexp"));
        long expiry = seconds(now, data.getAttribute("expiry-date"));
        if (expiry > 0)
            hashed.setSignatureExpirationTime(false, expiry);

        PGPPublicKey master = signed.master();
        Iterator ids = signed.master().getUserIDs();
        while (ids.hasNext())
        {
            String id = (String) ids.next();
            PGPSignatureGenerator generator = new PGPSignatureGenerator(signer(signing.master()), signing.master());
            generator.init(PGPSignature.DEFAULT_CERTIFICATION, key);
            generator.setHashedSubpackets(hashed.generate());
            master = PGPPublicKey.addCertification(master, id, generator.generateCertification(id, master));
        }
        signed.replace(master);
    }

    private void addUserID(Element data)
        throws StubServer.Failure, PGPException
    {
        Entry entry = find(data.getAttribute("id"));
        String id = data.getAttribute("userid");
        PGPPrivateKey key = privateKey(entry, data.getAttribute("passphrase"));
        PGPPublicKey master = entry.master();
        if (userIDs(master).contains(id))
            throw new StubServer.Failure(RC_FAILED, "The key already has the user ID " + id);

        // the new user ID's self-signature keeps the key's preferences and expiry, without the primary flag
        PGPSignatureSubpacketGenerator hashed = new PGPSignatureSubpacketGenerator(selfSignature(master).getHashedSubPackets());
        hashed.removePacketsOfType(SignatureSubpacketTags.CREATION_TIME);
        hashed.removePacketsOfType(SignatureSubpacketTags.PRIMARY_USER_ID);
        hashed.setSignatureCreationTime(false, now());
        PGPSignatureGenerator generator = new PGPSignatureGenerator(signer(master), master);
        generator.init(PGPSignature.POSITIVE_CERTIFICATION, key);
        generator.setHashedSubpackets(hashed.generate());
        entry.replace(PGPPublicKey.addCertification(master, id, generator.generateCertification(id, master)));
    }

    private void removeUserID(Element data)
        throws StubServer.Failure
    {
        Entry entry = find(data.getAttribute("id"));
        String id = data.getAttribute("userid");
        Vector ids = userIDs(entry.master());
        if (!ids.contains(id))
            throw new StubServer.Failure(RC_FAILED, "The key has no user ID " + id);
        if (ids.size() == 1)
            throw new StubServer.Failure(RC_FAILED, "The last user ID of a key cannot be removed");
        entry.replace(PGPPublicKey.removeCertification(entry.master(), id));
    }

    private void revoke(Element data)
        throws StubServer.Failure, PGPException
    {
        Entry entry = find(data.getAttribute("id"));
        Entry revoker = find(data.getAttribute("revoker-id"));
        PGPPublicKey master = entry.master();
        if (revoker != entry && !revokers(master).contains(shortID(revoker.master().getKeyID())))
            throw new StubServer.Failure(RC_FAILED, "Key " + shortID(revoker.master().getKeyID())
                + " is not a designated revoker of key " + shortID(master.getKeyID()));
        PGPPrivateKey key = privateKey(revoker, data.getAttribute("passphrase"));

        PGPSignatureGenerator generator = new PGPSignatureGenerator(signer(revoker.master()), revoker.master());
        generator.init(PGPSignature.KEY_REVOCATION, key);
        entry.replace(PGPPublicKey.addCertification(master, generator.generateCertification(master)));
    }

    private void export(Element data, Element response)
        throws StubServer.Failure, IOException
    {
        Entry entry = find(data.getAttribute("id"));
        PGPPublicKeyRing pub = entry._pub;
        if (data.getAttribute("export-format").equals("Compatible"))
        {
            // the compatible format leaves out photo IDs
            PGPPublicKey master = pub.getPublicKey();
            Iterator attributes = master.getUserAttributes();
            while (attributes.hasNext())
                master = PGPPublicKey.removeCertification(master, (PGPUserAttributeSubpacketVector) attributes.next());
            pub = PGPPublicKeyRing.insertPublicKey(pub, master);
        }
        byte[] bytes = (data.getAttribute("with-private").equals("yes") && entry._sec != null)
            ? PGPSecretKeyRing.replacePublicKeys(entry._sec, pub).getEncoded() : pub.getEncoded();

        Document doc = response.getOwnerDocument();
        Element file = doc.createElement("file");
        if (data.getAttribute("armor").equals("yes"))
        {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            ArmoredOutputStream armored = new ArmoredOutputStream(text);
            armored.write(bytes);
            armored.close();
            String[] lines = text.toString("US-ASCII").split("\r?\n");
            for (int i = 0; i < lines.length; i++)
            {
                Element line = doc.createElement("line");
                if (lines[i].length() > 0)
                    line.setTextContent(lines[i]);
                file.appendChild(line);
            }
        }
        else
            file.appendChild(doc.createCDATASection(Base64.getEncoder().encodeToString(bytes)));
        response.appendChild(file);
    }

    /** Adds the keys of an OpenPGP file, or what they bring new to keys already here. */
    private void add(Element data, Element response)
        throws StubServer.Failure, IOException, PGPException
    {
        Element file = (Element) data.getElementsByTagName("file").item(0);
        byte[] bytes = Base64.getMimeDecoder().decode(file.getTextContent().trim());
        PGPObjectFactory factory;
        try { factory = new PGPObjectFactory(PGPUtil.getDecoderStream(new ByteArrayInputStream(bytes)), _fingerprints); }
        catch (IOException ex) { throw new StubServer.Failure(RC_FAILED, "The file is not OpenPGP data: " + ex.getMessage()); }
        boolean changed = false;
        int count = 0;
        Object object;
        while ((object = nextObject(factory)) != null)
        {
            PGPPublicKeyRing pub;
            PGPSecretKeyRing sec = null;
            if (object instanceof PGPSecretKeyRing)
            {
                sec = (PGPSecretKeyRing) object;
                pub = sec.toCertificate();
            }
            else if (object instanceof PGPPublicKeyRing)
                pub = (PGPPublicKeyRing) object;
            else
                continue;
            count++;
            Entry entry = lookup(pub.getPublicKey().getKeyID());
            if (entry == null)
            {
                _ring.add(new Entry(pub, sec));
                changed = true;
                continue;
            }
            PGPPublicKeyRing joined = PGPPublicKeyRing.join(entry._pub, pub);
            if (!java.util.Arrays.equals(joined.getEncoded(), entry._pub.getEncoded()) || (entry._sec == null && sec != null))
                changed = true;
            entry._pub = joined;
            if (entry._sec == null)
                entry._sec = sec;
            if (entry._sec != null)
                entry._sec = PGPSecretKeyRing.replacePublicKeys(entry._sec, joined);
        }
        if (count == 0)
            throw new StubServer.Failure(RC_FAILED, "The file holds no OpenPGP key");
        Element report = response.getOwnerDocument().createElement("file-report");
        report.setAttribute("error", changed ? "0" : "2");
        response.appendChild(report);
    }

    private void picture(Element data, Element response)
        throws StubServer.Failure
    {
        Iterator attributes = find(data.getAttribute("id")).master().getUserAttributes();
        while (attributes.hasNext())
        {
            PGPUserAttributeSubpacketVector attribute = (PGPUserAttributeSubpacketVector) attributes.next();
            if (attribute.getImageAttribute() != null)
            {
                Element photo = response.getOwnerDocument().createElement("photo");
                photo.appendChild(response.getOwnerDocument().createCDATASection(
                    Base64.getEncoder().encodeToString(attribute.getImageAttribute().getImageData())));
                response.appendChild(photo);
                return;
            }
        }
        throw new StubServer.Failure(RC_FAILED, "The key has no photo ID");
    }

    /** A key of n bits takes n / 8 bytes of entropy. */
    private void entropyNeeded(Element response, int size)
    {
        Element report = response.getOwnerDocument().createElement("entropy-report");
        report.setAttribute("needed", Integer.toString(size / 8));
        response.appendChild(report);
    }

    private void useEntropy(int size)
    {
        _entropy = Math.max(0, _entropy - size / 8);
    }

    private void supplyEntropy(Element data, Element response)
    {
        Element entropy = (Element) data.getElementsByTagName("entropy").item(0);
        if (entropy != null)
            _entropy += Base64.getMimeDecoder().decode(entropy.getTextContent().trim()).length;
        Element report = response.getOwnerDocument().createElement("entropy-report");
        report.setAttribute("available", Integer.toString(_entropy));
        response.appendChild(report);
    }

    /*------------------------------------------------------------------------------- Summary ----*/

    private void summary(Element response)
        throws PGPException
    {
        Document doc = response.getOwnerDocument();
        Element keys = doc.createElement("keys");
        for (int i = 0; i < _ring.size(); i++)
            keys.appendChild(key(doc, (Entry) _ring.get(i)));
        response.appendChild(keys);
    }

    private Element key(Document doc, Entry entry)
        throws PGPException
    {
        PGPPublicKey master = entry.master();
        Element key = doc.createElement("key");
        key.setAttribute("id", shortID(master.getKeyID()));
        key.setAttribute("idfull", "0x" + hex(master.getKeyID(), 16));
        boolean rsa = master.getAlgorithm() == PGPPublicKey.RSA_GENERAL || master.getAlgorithm() == PGPPublicKey.RSA_SIGN;
        key.setAttribute("alg", rsa ? "RSA" : "DSS");
        if (rsa)
            key.setAttribute("version", "RSA" + master.getVersion());
        key.setAttribute("size", Integer.toString(master.getBitStrength()));
        key.setAttribute("trust", entry._sec != null ? "Implicit" : trust(master));
        key.setAttribute("validity", (entry._sec != null || !keyPairCertifications(master).isEmpty()) ? "Complete" : "Invalid");
        int cipher = 0;
        if (entry._sec != null)
            cipher = entry._sec.getSecretKey().getKeyEncryptionAlgorithm();
        else if (selfSignature(master) != null && selfSignature(master).getHashedSubPackets().getPreferredSymmetricAlgorithms() != null)
            cipher = selfSignature(master).getHashedSubPackets().getPreferredSymmetricAlgorithms()[0];
        key.setAttribute("cipher", cipherName(cipher));
        byte[] fingerprint = master.getFingerprint();
        StringBuffer print = new StringBuffer();
        for (int i = 0; i < fingerprint.length; i += 2)
            print.append((i > 0 ? " " : "") + String.format("%02X%02X", fingerprint[i], fingerprint[i + 1]));
        key.setAttribute("fingerprint", print.toString());

        Vector revokers = revokers(master);
        String revocation = revocation(master, PGPSignature.KEY_REVOCATION, revokers);
        boolean revoked = revocation.equals("yes");
        boolean revocable = !revoked && entry._sec != null;
        for (int i = 0; i < revokers.size(); i++)
        {
            Entry revoker = lookupShort((String) revokers.get(i));
            revocable |= !revoked && revoker != null && revoker._sec != null;
        }
        key.setAttribute("secret", yes(entry._sec != null));
        key.setAttribute("secretshared", "no");
        key.setAttribute("disabled", "no");
        key.setAttribute("revoked", yes(revoked));
        key.setAttribute("expired", yes(expired(master)));
        key.setAttribute("hasunverifiedrevocation", yes(revocation.equals("unverified")));
        key.setAttribute("token", "no");
        key.setAttribute("revocable", yes(revocable));
        key.setAttribute("hasphotoid", yes(hasPhotoID(master)));
        dates(key, master);

        Element userids = doc.createElement("userids");
        Vector ids = userIDs(master);
        String primary = primaryUserID(master);
        for (int i = 0; i < ids.size(); i++)
        {
            String id = (String) ids.get(i);
            Element userid = doc.createElement("userid");
            userid.setAttribute("name", id);
            userid.setAttribute("primary", yes(id.equals(primary)));
            Iterator sigs = master.getSignaturesForID(id);
            while (sigs.hasNext())
            {
                PGPSignature sig = (PGPSignature) sigs.next();
                if (sig.isCertification())
                    userid.appendChild(signature(doc, master, id, sig));
            }
            userids.appendChild(userid);
        }
        key.appendChild(userids);

        Element subkeys = doc.createElement("subkeys");
        Iterator all = entry._pub.getPublicKeys();
        while (all.hasNext())
        {
            PGPPublicKey sub = (PGPPublicKey) all.next();
            if (sub.isMasterKey())
                continue;
            Element subkey = doc.createElement("subkey");
            subkey.setAttribute("id", shortID(sub.getKeyID()));
            subkey.setAttribute("size", Integer.toString(sub.getBitStrength()));
            dates(subkey, sub);
            subkey.setAttribute("expired", yes(expired(sub)));
            subkey.setAttribute("revoked", yes(sub.getSignaturesOfType(PGPSignature.SUBKEY_REVOCATION).hasNext()));
            subkey.setAttribute("hasunverifiedrevocation", "no");
            subkeys.appendChild(subkey);
        }
        key.appendChild(subkeys);

        Element list = doc.createElement("revokers");
        for (int i = 0; i < revokers.size(); i++)
        {
            Element revoker = doc.createElement("revoker");
            revoker.setAttribute("id", (String) revokers.get(i));
            list.appendChild(revoker);
        }
        key.appendChild(list);

        Element adks = doc.createElement("adks");
        PGPSignature self = selfSignature(master);
        SignatureSubpacket[] packets = (self != null) ? self.getHashedSubPackets().getSubpackets(SUBPACKET_ADK) : new SignatureSubpacket[0];
        for (int i = 0; i < packets.length; i++)
        {
            Element adk = doc.createElement("adk");
            adk.setAttribute("id", fingerprintID(packets[i].getData()));
            adks.appendChild(adk);
        }
        key.appendChild(adks);
        return key;
    }

    /** A certification as EBSSignature reads it. */
    private Element signature(Document doc, PGPPublicKey master, String id, PGPSignature sig)
        throws PGPException
    {
        Element elem = doc.createElement("sig");
        elem.setAttribute("alg", (sig.getKeyAlgorithm() == PGPPublicKey.DSA) ? "DSS" : "RSA");
        elem.setAttribute("signer-id", shortID(sig.getKeyID()));
        PGPSignatureSubpacketVector hashed = sig.getHashedSubPackets();
        TrustSignature trust = (hashed != null) ? hashed.getTrust() : null;
        elem.setAttribute("trust-depth", Integer.toString(trust != null ? trust.getDepth() : 0));
        elem.setAttribute("creation-time", format(sig.getCreationTime()));
        long expiry = (hashed != null) ? hashed.getSignatureExpirationTime() : 0;
        Date expires = new Date(sig.getCreationTime().getTime() + expiry * 1000);
        if (expiry > 0)
            elem.setAttribute("expiration-time", format(expires));
        elem.setAttribute("expired", yes(expiry > 0 && expires.before(new Date())));
        // a certification revocation by the same signer revokes it
        boolean revoked = false;
        Iterator all = master.getSignaturesForID(id);
        while (all.hasNext())
        {
            PGPSignature other = (PGPSignature) all.next();
            revoked |= other.getSignatureType() == PGPSignature.CERTIFICATION_REVOCATION && other.getKeyID() == sig.getKeyID();
        }
        elem.setAttribute("revoked", yes(revoked));
        elem.setAttribute("hasunverifiedrevocation", "no");
        PGPPublicKey signer = signerKey(master, sig.getKeyID());
        elem.setAttribute("tried", yes(signer != null));
        elem.setAttribute("verified", yes(signer != null && verifies(sig, id, master, signer)));
        elem.setAttribute("x509", "no");
        return elem;
    }

    /** Complete or Marginal when a key pair here made the key a trusted introducer, else Unknown. */
    private String trust(PGPPublicKey master)
        throws PGPException
    {
        int amount = 0;
        Iterator sigs = keyPairCertifications(master).iterator();
        while (sigs.hasNext())
        {
            PGPSignature sig = (PGPSignature) sigs.next();
            if (sig.getHashedSubPackets() != null && sig.getHashedSubPackets().getTrust() != null)
                amount = Math.max(amount, sig.getHashedSubPackets().getTrust().getTrustAmount());
        }
        return (amount >= 120) ? "Complete" : ((amount >= 60) ? "Marginal" : "Unknown");
    }

    /** The checked certifications of the key's user IDs made by key pairs here. */
    private Vector keyPairCertifications(PGPPublicKey master)
        throws PGPException
    {
        Vector result = new Vector();
        Iterator ids = master.getUserIDs();
        while (ids.hasNext())
        {
            String id = (String) ids.next();
            Iterator sigs = master.getSignaturesForID(id);
            while (sigs.hasNext())
            {
                PGPSignature sig = (PGPSignature) sigs.next();
                Entry signer = lookup(sig.getKeyID());
                if (sig.isCertification() && signer != null && signer._sec != null && verifies(sig, id, master, signer.master()))
                    result.add(sig);
            }
        }
        return result;
    }

    /** "yes" for a checked revocation by the key or one of its revokers, "unverified" when the revoker is not here. */
    private String revocation(PGPPublicKey master, int type, Vector revokers)
        throws PGPException
    {
        String result = "no";
        Iterator sigs = master.getSignaturesOfType(type);
        while (sigs.hasNext())
        {
            PGPSignature sig = (PGPSignature) sigs.next();
            PGPPublicKey signer = (sig.getKeyID() == master.getKeyID()) ? master : null;
            if (signer == null && revokers.contains(shortID(sig.getKeyID())))
            {
                Entry revoker = lookup(sig.getKeyID());
                if (revoker == null)
                {
                    result = "unverified";
                    continue;
                }
                signer = revoker.master();
            }
            if (signer != null)
            {
                sig.init(new BcPGPContentVerifierBuilderProvider(), signer);
                if (sig.verifyCertification(master))
                    return "yes";
            }
        }
        return result;
    }

    /** The short IDs of the key's designated revokers, from its self-signatures. */
    private Vector revokers(PGPPublicKey master)
    {
        Vector result = new Vector();
        Iterator sigs = master.getSignatures();
        while (sigs.hasNext())
        {
            PGPSignature sig = (PGPSignature) sigs.next();
            if (sig.getKeyID() != master.getKeyID() || sig.getHashedSubPackets() == null)
                continue;
            RevocationKey[] keys = sig.getHashedSubPackets().getRevocationKeys();
            for (int i = 0; i < keys.length; i++)
            {
                String id = fingerprintID(keys[i].getFingerprint());
                if (!result.contains(id))
                    result.add(id);
            }
        }
        return result;
    }

    /** The newest self-signature on the primary user ID. */
    private PGPSignature selfSignature(PGPPublicKey master)
    {
        return newestSelfSignature(master, primaryUserID(master));
    }

    private PGPSignature newestSelfSignature(PGPPublicKey master, String id)
    {
        PGPSignature newest = null;
        Iterator sigs = master.getSignaturesForID(id);
        while (sigs != null && sigs.hasNext())
        {
            PGPSignature sig = (PGPSignature) sigs.next();
            if (sig.isCertification() && sig.getKeyID() == master.getKeyID() && sig.getHashedSubPackets() != null
                && (newest == null || sig.getCreationTime().after(newest.getCreationTime())))
                newest = sig;
        }
        return newest;
    }

    /** The first user ID whose newest self-signature flags it primary, else the first user ID. */
    private String primaryUserID(PGPPublicKey master)
    {
        Vector ids = userIDs(master);
        for (int i = 0; i < ids.size(); i++)
        {
            PGPSignature self = newestSelfSignature(master, (String) ids.get(i));
            if (self != null && self.getHashedSubPackets().isPrimaryUserID())
                return (String) ids.get(i);
        }
        return ids.isEmpty() ? null : (String) ids.get(0);
    }

    private Vector userIDs(PGPPublicKey master)
    {
        Vector ids = new Vector();
        Iterator it = master.getUserIDs();
        while (it.hasNext())
            ids.add(it.next());
        return ids;
    }

    private boolean hasPhotoID(PGPPublicKey master)
    {
        Iterator attributes = master.getUserAttributes();
        while (attributes.hasNext())
            if (((PGPUserAttributeSubpacketVector) attributes.next()).getImageAttribute() != null)
                return true;
        return false;
    }

    private boolean expired(PGPPublicKey key)
    {
        return key.getValidSeconds() > 0 && key.getCreationTime().getTime() + key.getValidSeconds() * 1000 < System.currentTimeMillis();
    }

    private void dates(Element elem, PGPPublicKey key)
    {
        elem.setAttribute("creation-time", format(key.getCreationTime()));
        if (key.getValidSeconds() > 0)
            elem.setAttribute("expiration-time", format(new Date(key.getCreationTime().getTime() + key.getValidSeconds() * 1000)));
    }

    private boolean verifies(PGPSignature sig, String id, PGPPublicKey master, PGPPublicKey signer)
        throws PGPException
    {
        sig.init(new BcPGPContentVerifierBuilderProvider(), signer);
        return sig.verifyCertification(id, master);
    }

    /** The signer of a signature on the key: the key itself or a key here. */
    private PGPPublicKey signerKey(PGPPublicKey master, long id)
    {
        if (id == master.getKeyID())
            return master;
        Entry entry = lookup(id);
        return (entry != null) ? entry.master() : null;
    }

    /*------------------------------------------------------------------------------- Helpers ----*/

    /** The key with the short (or long) ID; a key that is not here fails the command. */
    private Entry find(String id)
        throws StubServer.Failure
    {
        for (int i = 0; i < _ring.size(); i++)
        {
            Entry entry = (Entry) _ring.get(i);
            long keyID = entry.master().getKeyID();
            if (id.equalsIgnoreCase(shortID(keyID)) || id.equalsIgnoreCase("0x" + hex(keyID, 16)))
                return entry;
        }
        throw new StubServer.Failure(RC_NO_KEY, "Key " + id + " not found on the server");
    }

    private Entry lookup(long keyID)
    {
        for (int i = 0; i < _ring.size(); i++)
            if (((Entry) _ring.get(i)).master().getKeyID() == keyID)
                return (Entry) _ring.get(i);
        return null;
    }

    private Entry lookupShort(String id)
    {
        try { return find(id); }
        catch (StubServer.Failure f) { return null; }
    }

    /** Checks the passphrase of a key pair and returns what unlocks its secret keys. */
    private PBESecretKeyDecryptor unlock(Entry entry, String passphrase)
        throws StubServer.Failure
    {
        privateKey(entry, passphrase);
        return new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(passphrase.toCharArray());
    }

    private PGPPrivateKey privateKey(Entry entry, String passphrase)
        throws StubServer.Failure
    {
        String id = shortID(entry.master().getKeyID());
        if (entry._sec == null)
            throw new StubServer.Failure(RC_FAILED, "Key " + id + " has no private key on the server");
        try
        {
            return entry._sec.getSecretKey().extractPrivateKey(
                new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(passphrase.toCharArray()));
        }
        catch (PGPException ex)
        {
            throw new StubServer.Failure(RC_BAD_PASSPHRASE, "Bad passphrase for key " + id);
        }
    }

    private PGPKeyPair rsa(int size, Date created)
        throws StubServer.Failure, PGPException
    {
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(size, _random);
            return new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), created);
        }
        catch (java.security.GeneralSecurityException ex)
        {
            throw new StubServer.Failure(RC_FAILED, "Cannot make an RSA key of " + size + " bits: " + ex.getMessage());
        }
    }

    /** A DSA 1024 key on the JDK's precomputed parameters. */
    private PGPKeyPair dsa(Date created)
        throws StubServer.Failure, PGPException
    {
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
            generator.initialize(1024, _random);
            return new JcaPGPKeyPair(PGPPublicKey.DSA, generator.generateKeyPair(), created);
        }
        catch (java.security.GeneralSecurityException ex)
        {
            throw new StubServer.Failure(RC_FAILED, "Cannot make a DSA key: " + ex.getMessage());
        }
    }

    /** An ElGamal key in the fixed group of RFC 2409 or RFC 3526 with the size. */
    private PGPKeyPair elgamal(int size, Date created)
        throws StubServer.Failure, PGPException
    {
        DHParameters group = (size == 1024) ? DHStandardGroups.rfc2409_1024 : (size == 1536) ? DHStandardGroups.rfc3526_1536
            : (size == 2048) ? DHStandardGroups.rfc3526_2048 : (size == 3072) ? DHStandardGroups.rfc3526_3072
            : (size == 4096) ? DHStandardGroups.rfc3526_4096 : null;
        if (group == null)
            throw new StubServer.Failure(RC_FAILED, "No ElGamal group of " + size + " bits: use 1024, 1536, 2048, 3072 or 4096");
        ElGamalKeyPairGenerator generator = new ElGamalKeyPairGenerator();
        generator.init(new ElGamalKeyGenerationParameters(_random, new ElGamalParameters(group.getP(), group.getG())));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        return new BcPGPKeyPair(PGPPublicKey.ELGAMAL_ENCRYPT, pair, created);
    }

    private PGPSignatureSubpacketVector subkeyPackets(long expiry)
    {
        PGPSignatureSubpacketGenerator hashed = new PGPSignatureSubpacketGenerator();
        hashed.setKeyFlags(false, KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE);
        if (expiry > 0)
            hashed.setKeyExpirationTime(false, expiry);
        return hashed.generate();
    }

    private BcPGPContentSignerBuilder signer(PGPPublicKey key)
    {
        return new BcPGPContentSignerBuilder(key.getAlgorithm(), HashAlgorithmTags.SHA256);
    }

    private PGPDigestCalculator sha1()
        throws PGPException
    {
        return new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1);
    }

    private static Object nextObject(PGPObjectFactory factory)
        throws StubServer.Failure
    {
        try { return factory.nextObject(); }
        catch (IOException ex) { throw new StubServer.Failure(RC_FAILED, "The file is not OpenPGP data: " + ex.getMessage()); }
    }

    private static int cipherTag(String name)
        throws StubServer.Failure
    {
        for (int i = 0; i < CIPHERS.length; i++)
            if (CIPHERS[i].equals(name))
                return CIPHER_TAGS[i];
        throw new StubServer.Failure(RC_FAILED, "Unknown cipher " + name);
    }

    private static String cipherName(int tag)
    {
        for (int i = 0; i < CIPHER_TAGS.length; i++)
            if (CIPHER_TAGS[i] == tag)
                return CIPHERS[i];
        return "";
    }

    /** Now, to the second, as OpenPGP keeps times. */
    private static Date now()
    {
        return new Date(System.currentTimeMillis() / 1000 * 1000);
    }

    private static Date date(String text)
        throws StubServer.Failure
    {
        try { return new SimpleDateFormat("yyyy-MM-dd").parse(text); }
        catch (ParseException ex) { throw new StubServer.Failure(RC_FAILED, "Bad date " + text); }
    }

    /** Seconds from the start to an optional yyyy-MM-dd date; 0 for none. */
    private static long seconds(Date start, String date)
        throws StubServer.Failure
    {
        if (date.length() == 0)
            return 0;
        long seconds = (date(date).getTime() - start.getTime()) / 1000;
        if (seconds <= 0)
            throw new StubServer.Failure(RC_FAILED, "The expiry date " + date + " is not in the future");
        return seconds;
    }

    private static String format(Date date)
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    private static String shortID(long keyID)
    {
        return "0x" + hex(keyID, 8);
    }

    /** The short ID of a v4 key from bytes that end with its fingerprint: their last four. */
    private static String fingerprintID(byte[] bytes)
    {
        long id = 0;
        for (int i = bytes.length - 4; i < bytes.length; i++)
            id = (id << 8) | (bytes[i] & 0xff);
        return shortID(id);
    }

    private static String hex(long value, int digits)
    {
        String text = String.format("%016X", value);
        return text.substring(16 - digits);
    }

    private static String yes(boolean value)
    {
        return value ? "yes" : "no";
    }
}
