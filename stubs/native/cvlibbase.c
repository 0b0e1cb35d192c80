/* Stand-in for the card vendor's native base library (libcvlibbase), which is not served. The
 * zallenix classes load it before libzcard; nothing of it is called. */
int cvlibbase_loaded = 1;
