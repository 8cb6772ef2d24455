// Android build steps for Maven, run by gmavenplus before compiling:
// 1. unpacks each AAR dependency and puts its classes.jar on the class path in its place;
// 2. runs Debian's aapt over src/main/res and the AARs' res, writing R.java for the app and each
//    library package, and the resource apk (with src/main/assets) that Robolectric loads;
// 3. tells Robolectric where the manifest, resource apk and assets are.
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def generated = new File(target, 'generated-sources/r')
def resourceApk = new File(target, 'resources.ap_')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def assets = new File(base, 'src/main/assets')

def resDirs = [new File(base, 'src/main/res')]
def packages = []
project.artifacts.findAll { it.type == 'aar' }.each { aar ->
    def dir = new File(target, "aars/${aar.groupId}-${aar.artifactId}-${aar.version}")
    if (!dir.exists()) {
        ant.unzip(src: aar.file, dest: dir)
    }
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) {
        resDirs << res
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
    def handler = new DefaultArtifactHandler('aar')
    handler.addedToClasspath = true
    aar.artifactHandler = handler
    aar.file = new File(dir, 'classes.jar')
}

generated.mkdirs()
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
               '-J', generated.path, '-M', manifest.path, '-A', assets.path,
               '-I', '/usr/share/android-framework-res/framework-res.apk',
               '--extra-packages', packages.unique().join(':'), '-F', resourceApk.path]
resDirs.each { command += ['-S', it.path] }
def process = command.execute()
def output = new StringBuffer()
process.consumeProcessErrorStream(output)
process.consumeProcessOutputStream(output)
if (process.waitFor() != 0) {
    throw new IllegalStateException("aapt failed:\n$output")
}
project.addCompileSourceRoot(generated.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${manifest.path}
android_merged_assets=${assets.path}
android_resource_apk=${resourceApk.path}
android_custom_package=blk.valet
"""
