// The Android steps of the Maven build (run by gmavenplus in `initialize`, after dependency
// resolution):
// 1. each resolved AAR is unpacked under target/aars; its classes.jar takes the artifact's place on
//    the class path and its res is fixed for Debian's aapt (v1);
// 2. jars whose Kotlin module metadata is newer than Kotlin 1.7 reads get a copy without it;
// 3. src/main/java less the files named in left-out.txt (-Dleft.out) is copied to target/build-src;
// 4. aapt makes R for the app, its two other packages and each AAR, and target/resources.ap_;
// 5. Robolectric's com/android/tools/test_config.properties is written to the test class path.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import java.util.zip.ZipEntry
import java.io.DataInputStream

def base = project.basedir
def prop = { k -> session.userProperties[k] ?: project.properties[k] }
def target = new File(project.build.directory)
def aarRoot = new File(target, 'aars')
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
jarHandler.extension = 'jar'
jarHandler.language = 'java'

def unzip = { File zip, File dir ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def out = new File(dir, e.name)
            if (e.directory) { out.mkdirs() } else {
                out.parentFile.mkdirs()
                out.withOutputStream { o -> o << z.getInputStream(e) }
            }
        }
    }
}

// Kotlin 1.7 reads module metadata up to 1.8; returns true when the jar holds a newer one.
def newerKotlin = { File jar ->
    new ZipFile(jar).withCloseable { z ->
        z.entries().findAll { it.name.startsWith('META-INF/') && it.name.endsWith('.kotlin_module') }.any { e ->
            def data = new DataInputStream(z.getInputStream(e))
            int size = data.readInt()
            if (size < 2) return false
            int major = data.readInt(), minor = data.readInt()
            major > 1 || (major == 1 && minor > 8)
        }
    }
}

def stripKotlin = { File jar, File out ->
    if (out.exists()) return out
    out.parentFile.mkdirs()
    def tmp = new File(out.path + '.tmp')
    new ZipFile(jar).withCloseable { z ->
        new ZipOutputStream(tmp.newOutputStream()).withCloseable { zos ->
            z.entries().each { e ->
                if (e.name.endsWith('.kotlin_module')) return
                zos.putNextEntry(new ZipEntry(e.name))
                if (!e.directory) zos << z.getInputStream(e)
                zos.closeEntry()
            }
        }
    }
    tmp.renameTo(out)
    out
}

def fixRes = { File res ->
    res.eachDir { d ->
        def m = (d.name =~ /-v(\d+)/)
        if (m.find() && (m.group(1) as int) >= 30) { d.deleteDir(); return }
        d.eachFileMatch(~/.*\.xml/) { f ->
            def text = f.getText('UTF-8')
            def fixed = text
            if (d.name.startsWith('values')) {
                fixed = fixed.replaceAll(/<id name=/, '<item type="id" name=').replaceAll(/<\/id>/, '</item>')
                fixed = fixed.replaceAll(/<attr format="[^"]*" (name="android:[^"]*")/, '<attr $1')
            } else {
                fixed = fixed.replaceAll(/"@id\//, '"@+id/')
            }
            if (fixed != text) f.write(fixed, 'UTF-8')
        }
    }
}

def resDirs = []
def packages = ['com.calvadex.commonutils', 'com.calvadex.map']
project.artifacts.each { a ->
    if (a.type == 'aar') {
        def dir = new File(aarRoot, "${a.groupId}-${a.artifactId}-${a.baseVersion}")
        if (!new File(dir, 'AndroidManifest.xml').exists()) {
            unzip(a.file, dir)
            def res = new File(dir, 'res')
            if (res.directory) fixRes(res)
            def classes = new File(dir, 'classes.jar')
            if (!classes.exists()) {
                new ZipOutputStream(classes.newOutputStream()).close()
            } else if (newerKotlin(classes)) {
                stripKotlin(classes, new File(dir, 'classes-k17.jar'))
            }
        }
        def stripped = new File(dir, 'classes-k17.jar')
        a.file = stripped.exists() ? stripped : new File(dir, 'classes.jar')
        a.artifactHandler = jarHandler
        def res = new File(dir, 'res')
        if (res.directory && res.list().length > 0) resDirs << res
        def pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : null }
        if (pkg && !packages.contains(pkg)) packages << pkg
    } else if (a.file?.name?.endsWith('.jar') && newerKotlin(a.file)) {
        a.file = stripKotlin(a.file, new File(target, "k17/${a.artifactId}-${a.version}.jar"))
    }
}

// The sources less the left-out list.
def src = new File(base, 'src/main/java')
def buildSrc = new File(target, 'build-src')
def leftOut = new File(prop('left.out')).readLines()*.trim().findAll { it && !it.startsWith('#') }.collect { it.split(/\s+/)[0] } as Set
// -Donly=a/b,c/d compiles just the files under those folders (for work on one part).
def only = (prop('only') ?: '').split(',')*.trim().findAll { it }
buildSrc.deleteDir()
src.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    def rel = src.toPath().relativize(f.toPath()).toString().replace('\\', '/')
    if (leftOut.contains(rel)) return
    if (only && !only.any { rel.startsWith(it) }) return
    def out = new File(buildSrc, rel)
    out.parentFile.mkdirs()
    out.bytes = f.bytes
}

// R and the resource package.
def rDir = new File(target, 'generated-sources/r')
rDir.deleteDir()
rDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-S', new File(prop('res.dir')).path]
resDirs.each { cmd += ['-S', it.path] }
def assets = new File(base, 'src/main/assets')
if (assets.directory) cmd += ['-A', assets.path]
cmd += ['-I', '/usr/share/android-framework-res/framework-res.apk', '-J', rDir.path,
        '--extra-packages', packages.join(':'), '-F', new File(target, 'resources.ap_').path]
def proc = cmd.execute()
def err = new StringBuilder()
proc.consumeProcessOutput(System.out, err)
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n" + err)
project.addCompileSourceRoot(rDir.path)
// Each folder of stubs/ is a stand-in: the server and the device run beside the app in tests, the
// others are compiled with it.
// -Dstubs=a,b takes just those stand-ins (for work on one part).
def stubs = prop('stubs')?.split(',')*.trim()
if (new File(base, 'stubs').directory) new File(base, 'stubs').eachDir { d ->
    if (stubs != null && !(d.name in stubs)) return
    if (d.name in ['server', 'device']) project.addTestCompileSourceRoot(d.path) else project.addCompileSourceRoot(d.path)
}

// Robolectric reads these without the Android Gradle plugin.
def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}
android_resource_apk=${new File(target, 'resources.ap_').path}
android_custom_package=com.calvadex.commonui
"""
