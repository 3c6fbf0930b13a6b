# Execution script of xlt.ExecutableTestSpecification: runs the resolved command line in the
# specification's working directory on its host, and returns when the command ends; the caller
# then imports the results it left there.
# Given: self (the specification), test_run_id, resolved_command_line, parameters, event_handler, logger.
# Sends executionStarted (carrying the parameters) and executionFinished (carrying the exit code).
# An interrupt (the run is cancelled) kills the command and its children, then is raised again.
from java.io import BufferedReader, File, InputStreamReader, IOException
from java.lang import InterruptedException, ProcessBuilder, Runnable, Thread
from com.torrotro.overthere import OperatingSystemFamily
from com.torrotro.xlt.plugin.api.testrun import Event


def send(event_type, *keys_and_values):
    event_handler.onReceive(Event.create(event_type, '@runId', test_run_id, *keys_and_values))


class OutputLogger(Runnable):
    def __init__(self, stream):
        self.reader = BufferedReader(InputStreamReader(stream))

    def run(self):
        try:
            line = self.reader.readLine()
            while line is not None:
                logger.info(line)
                line = self.reader.readLine()
        except IOException:
            pass  # the command was killed


def kill(process):
    for child in process.descendants().toArray():
        child.destroyForcibly()
    process.destroyForcibly()


remote_path = self.getRemotePath()
try:
    directory = File(remote_path.getPath())
finally:
    remote_path.getConnection().close()
if self.getHost().getOs() == OperatingSystemFamily.WINDOWS:
    command = ['cmd', '/c', resolved_command_line]
else:
    command = ['sh', '-c', resolved_command_line]

send('executionStarted', *sum([[key, parameters.get(key)] for key in parameters.keySet()], []))
logger.info('Running "%s" in %s' % (resolved_command_line, directory))
process = ProcessBuilder(command).directory(directory).redirectErrorStream(True).start()
output = Thread(OutputLogger(process.getInputStream()))
output.setDaemon(True)
output.start()
try:
    exit_code = process.waitFor()
except InterruptedException:
    logger.info('Execution cancelled, stopping "%s"' % resolved_command_line)
    kill(process)
    send('executionFinished', 'cancelled', True)
    raise
logger.info('Command ended with exit code %d' % exit_code)
send('executionFinished', 'exitCode', exit_code)
